package com.dratetor.gen2.ui.document

/**
 * Where opening a document has got to.
 */
internal sealed interface Opening {
    /**
     * The state before any result, whether pages or a failure.
     */
    data object Reading : Opening

    class Ready(val pages: PdfPages) : Opening

    /** Opening failed; [why] gives the reason. */
    class Failed(val why: String) : Opening
}
