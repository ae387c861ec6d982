package com.selrivan.rumima

/** The 8 selectable mima layouts. */
enum class LayoutMode { HORIZONTAL, HORIZONTAL_LEFT, VERTICAL, VERTICAL_UP, TOPDOWN, RADIAL, CLOCKWISE, FREEFORM }
