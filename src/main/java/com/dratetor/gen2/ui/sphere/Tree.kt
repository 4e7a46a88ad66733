package com.dratetor.gen2.ui.sphere

// A mutable tree of named children, kept in insertion order.
internal class Tree(val children: LinkedHashMap<String, Tree?> = LinkedHashMap())
