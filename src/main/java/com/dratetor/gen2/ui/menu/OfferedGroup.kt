package com.dratetor.gen2.ui.menu

/** A group with the screens of it that this session offers, in spec order. */
data class OfferedGroup(val group: MenuGroup, val screens: List<MenuScreen>)
