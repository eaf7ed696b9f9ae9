/*
 * Pairs a menu option's number with its label; both are set once in the constructor and afterwards
 * only read through the getters.
 */
package com.pritatra.mc;

/**
 * One numbered option of a SystemMenu.
 */
public class MenuOption {

    private int number;
    private String label;

    public MenuOption(int number, String label) {
        this.number = number;
        this.label = label;
    }

    public int getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }
}
