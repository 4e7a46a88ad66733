package com.dratetor.gen2.ui.sphere

// Алфавитно-числовое сравнение («Заезд2» раньше «Заезд11»), буквы без учёта регистра.
fun localeCompareNumeric(a: String, b: String): Int {
	var i = 0
	var j = 0
	while (i < a.length && j < b.length) {
		if (a[i].isDigit() && b[j].isDigit()) {
			// парсим число целиком: при равной длине после отбивки нулей лексикографический порядок == числовой
			val si = i
			val sj = j
			while (i < a.length && a[i].isDigit()) i++
			while (j < b.length && b[j].isDigit()) j++
			val na = a.substring(si, i).trimStart('0')
			val nb = b.substring(sj, j).trimStart('0')
			if (na.length != nb.length) return na.length.compareTo(nb.length)
			val c = na.compareTo(nb)
			if (c != 0) return c.coerceIn(-1, 1)
		} else {
			val ca = a[i].lowercaseChar()
			val cb = b[j].lowercaseChar()
			if (ca != cb) return ca.compareTo(cb).coerceIn(-1, 1)
			i++
			j++
		}
	}
	// When one string runs out, the one with less left sorts first. Exact ties use the negated
	// plain comparison, so "a" comes before "A".
	val dl = (a.length - i).compareTo(b.length - j)
	if (dl != 0) return dl
	return -(a.compareTo(b)).coerceIn(-1, 1)
}
