package dev.stave.ui.browse

import dev.stave.domain.model.DidlItem

/**
 * Outcome of a single Browse() call.
 */
sealed interface BrowseUiState {

    data object Loading : BrowseUiState

    /**
     * Every state except Loading carries the BrowseRequest it answers.
     */
    data class Content(val items: List<DidlItem>, val request: BrowseRequest) : BrowseUiState

    /** Carries the failed [request] along with the [message]. */
    data class Error(val message: String, val request: BrowseRequest) : BrowseUiState

    /** Browse succeeded but the container had no children — distinct from an error. */
    data class Empty(val request: BrowseRequest) : BrowseUiState
}
