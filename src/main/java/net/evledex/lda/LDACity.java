package net.evledex.lda;

/**
 * Only state is the public name, which stays null until assigned.
 */
public class LDACity {

    /** Name of the city */
    public String name;
}
