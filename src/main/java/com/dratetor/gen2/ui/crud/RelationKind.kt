/*
 * Lists the three relationship kinds a RelationshipSpec's kind can hold.
 */
package com.dratetor.gen2.ui.crud

enum class RelationKind { FOREIGN_KEY, ONE_TO_MANY, MANY_TO_MANY }
