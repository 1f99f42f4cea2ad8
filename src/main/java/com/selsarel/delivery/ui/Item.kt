package com.selsarel.delivery.ui

/**
 * Private to this file; equality compares all six fields.
 */
private data class Item(
    val id: String, val doneAt: Long, val fee: Int,
    val area: String, val name: String, val phone: String
)
