package com.zenletra.ime

/** The panel shown above, or in place of, the typing keys. */
internal enum class KeyboardTopSurface { NONE, CANDIDATES, MENU, AI, EMOJI, FUNCTION, CLIPBOARD, VOICE }

/** How far the candidate list is opened: the row, the expanded grid, or dismissed until new input. */
internal enum class CandidateDisclosure { COLLAPSED, EXPANDED, DISMISSED }
