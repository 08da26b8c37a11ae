package app.secure.storage;

import kotlin.ResultKt;

public final class ResultUtils {

    private ResultUtils() {
    }

    /** Throws the failure's exception when the prompt's result is a failed kotlin.Result. */
    public static void checkResult(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
