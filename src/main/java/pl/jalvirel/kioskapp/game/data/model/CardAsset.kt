package pl.jalvirel.kioskapp.game.data.model

/**
 * Asset karty do gry Memory.
 * 
 * Może być:
 * - Obrazkiem (imageUrl/localPath) - preferowane
 * - Emoji (gdy brak obrazka) - placeholder
 */
data class CardAsset(
    val id: String,
    /** URL do obrazka (null dla placeholder emoji) */
    val imageUrl: String? = null,
    /** Emoji placeholder (null jeśli ma obrazek) */
    val emoji: String? = null,
    /** Lokalna ścieżka do obrazka */
    val localPath: String? = null,
    /** Kategoria karty */
    val category: String? = null,
    /** Kolor dominujący */
    val dominantColor: Int? = null
) {
    /** Czy to placeholder emoji */
    val isPlaceholder: Boolean 
        get() = emoji != null && imageUrl == null
    
    /** Czy ma dostępny obrazek */
    val hasImage: Boolean
        get() = !imageSource.isNullOrBlank()
    
    /** Źródło obrazka (lokalny lub remote) */
    val imageSource: String?
        get() = localPath ?: imageUrl
    
    companion object {
        /**
         * Tworzy CardAsset z placeholder emoji
         */
        fun createPlaceholder(id: String, emoji: String, category: String = "placeholder"): CardAsset {
            // Both image fields stay null, so imageSource is null, hasImage is false and
            // isPlaceholder is true. The emoji is then the only content to render.
            return CardAsset(
                id = id,
                imageUrl = null,
                emoji = emoji,
                localPath = null,
                category = category
            )
        }
    }
}
