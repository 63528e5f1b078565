package pl.jalvirel.kioskapp.network

/**
 * Response pentru API-ul de căutare magazine
 */
data class StoreSearchResponse(
    val stores: List<Store>
)
