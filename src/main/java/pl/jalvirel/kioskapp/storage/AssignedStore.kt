/*
 * Store details returned by SettingsManager.getAssignedStore once an assignment has been saved.
 */
package pl.jalvirel.kioskapp.storage

data class AssignedStore(
    val id: Int,
    val name: String,
    val address: String,
    val number: String
)
