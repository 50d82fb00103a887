package net.evledex.ultinavi.util;

/** Hides the system UI of a full-screen activity. */
public class SystemUiHider {
}
