/*
 * Holds a summary snapshot in final fields: title, body, a progress value with an indeterminate
 * flag, an active count, a primary task id that may be null, and display lines. Equality and
 * hashing cover all seven fields, so two snapshots built from equal values compare equal and hash
 * alike.
 */
package app.channel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ExternalSummaryState {

    public final String title;
    public final String body;
    public final int progress;
    public final boolean indeterminate;
    public final int activeCount;
    /**
     * May be null; equals compares it null-tolerantly and hashCode counts a null as 0.
     */
    public final String primaryTaskId;
    /**
     * Always set from a List, so equals and hashCode use the list's own.
     */
    public final List<String> lines;

    public ExternalSummaryState(String title, String body, int progress, boolean indeterminate, int activeCount, String primaryTaskId, List<String> lines) {
        this.title = title;
        this.body = body;
        this.progress = progress;
        this.indeterminate = indeterminate;
        this.activeCount = activeCount;
        this.primaryTaskId = primaryTaskId;
        this.lines = lines;
    }

    @Override
    public final boolean equals(Object o) {
        // Identity returns true at once; any other class or any differing field falls through to
        // false.
        if (this != o) {
            if (o instanceof ExternalSummaryState) {
                ExternalSummaryState other = (ExternalSummaryState) o;
                if (Intrinsics.areEqual(title, other.title) && body.equals(other.body) && progress == other.progress
                        && indeterminate == other.indeterminate && activeCount == other.activeCount
                        && Intrinsics.areEqual(primaryTaskId, other.primaryTaskId) && lines.equals(other.lines)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields in declaration order as (field hash + running total) * 31, and adds the
        // lines hash last without multiplying; e.g. title hash 1 then body hash 2 gives 31, then
        // (2 + 31) * 31 = 1023.
        int result = title.hashCode() * 31;
        result = (body.hashCode() + result) * 31;
        result = (Integer.hashCode(progress) + result) * 31;
        result = (Boolean.hashCode(indeterminate) + result) * 31;
        result = (Integer.hashCode(activeCount) + result) * 31;
        result = (result + (primaryTaskId == null ? 0 : primaryTaskId.hashCode())) * 31;
        return lines.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order, with lines in the list's own text form.
        return "ExternalSummaryState(title=" + title + ", body=" + body + ", progress=" + progress + ", indeterminate=" + indeterminate
                + ", activeCount=" + activeCount + ", primaryTaskId=" + primaryTaskId + ", lines=" + lines + ")";
    }
}
