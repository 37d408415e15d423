package com.zenletra.ime

/** The shape and depth of the key plates, chosen by the theme's key style id. */
enum class KeyStyle { RAISED, FLAT, OUTLINE, PILL, GLASS, SYSTEM }
