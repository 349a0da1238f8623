package com.brineren.confluence.adhoclists.model;

/**
 * A CSS colour given as "#rgb" or "#rrggbb", with the text colour that reads on it.
 */
public class StyledColor {

    private final String color;
    private final boolean dark;

    /**
     * @throws IllegalArgumentException when the colour is not a hex colour
     */
    public StyledColor(String color) {
        String hex = color.trim();
        if (!hex.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})")) {
            throw new IllegalArgumentException("Not a colour: " + color);
        }
        if (hex.length() == 4) {
            hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
        }
        int rgb = Integer.parseInt(hex.substring(1), 16);
        int luminance = (299 * (rgb >> 16) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
        this.color = hex.toLowerCase();
        this.dark = luminance < 128;
    }

    public String getColor() {
        return color;
    }

    /**
     * White on dark colours, black on light ones.
     */
    public String getTextColor() {
        return dark ? "#ffffff" : "#000000";
    }
}
