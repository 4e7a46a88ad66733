package com.dratetor.gen2.ui.platform

/** A file the user chose to import — its [name] and raw [bytes]. */
class PickedFile(val name: String, val bytes: ByteArray)
