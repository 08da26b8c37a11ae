package core;

/** Ties a task to the object it acts for. */
public final class Binding {

    public final Object owner;

    public Binding(Object owner) {
        this.owner = owner;
    }
}
