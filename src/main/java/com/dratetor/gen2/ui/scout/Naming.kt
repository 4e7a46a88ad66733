package com.dratetor.gen2.ui.scout

/** How a definition gets named: saved, saved under a new name, or renamed. */
internal enum class Naming { SAVE, SAVE_AS, RENAME }
