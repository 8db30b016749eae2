/*
 * Holds one contact's display name and phone number together.
 */
package com.privarix.app.util

data class PickedContact(val displayName: String, val phoneNumber: String)
