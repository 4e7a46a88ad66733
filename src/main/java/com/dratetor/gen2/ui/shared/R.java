package com.dratetor.gen2.ui.shared;

/** Пустой R-класс модуля {@code ui/shared}. */
public final class R {
  private R() {}
}
