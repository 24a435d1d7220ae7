package com.velradex.greeting.cards.marker;

import android.graphics.Typeface;
import android.view.Gravity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything a text sticker needs, handed between PhotoFrame and MyTextActivity as the
 * Serializable extra "TextStickerProperties". The text screen writes it on Done; the card editor
 * draws the sticker from it and hands it back in for editing.
 */
public class TextStickerProperties implements Serializable {
    private String text;
    private boolean fromEdit;
    private int textColorProgress;
    private int shadowColorProgress;
    private int textSize;
    private int shadowSize;
    private int textWidth;
    private int height;
    private int shadowColor;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int fontIndex;
    private int textColor;
    private boolean multiColor;
    private ArrayList<Integer> charColors = new ArrayList<>();
    private int backgroundAlpha;
    private int textAlpha = 255;
    private float opacity = 1f;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isFromEdit() {
        return fromEdit;
    }

    public void setEdited(boolean edited) {
        this.fromEdit = edited;
    }

    public int getTextColorProgress() {
        return textColorProgress;
    }

    public void setTextColorProgress(int textColorProgress) {
        this.textColorProgress = textColorProgress;
    }

    public int getShadowColorProgress() {
        return shadowColorProgress;
    }

    public void setShadowColorProgress(int shadowColorProgress) {
        this.shadowColorProgress = shadowColorProgress;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public void setWidth(int width) {
        this.textWidth = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    /**
     * The single colour the text was given; Color.WHITE while it is multi-coloured.
     */
    public int getTextColor() {
        return textColor;
    }

    public void setCustomColor(int customColor) {
        this.textColor = customColor;
    }

    public boolean isMultiColor() {
        return multiColor;
    }

    public void enableMultiColor() {
        this.multiColor = true;
    }

    /**
     * One colour per character of the text, when multi-coloured.
     */
    public ArrayList<Integer> getCharColors() {
        return charColors;
    }

    public void setCharColors(ArrayList<Integer> charColors) {
        this.charColors = charColors;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public int getTextAlpha() {
        return textAlpha;
    }

    public void setTextAlpha(int textAlpha) {
        this.textAlpha = textAlpha;
    }

    /**
     * The preview's alpha, 0 to 1.
     */
    public float getOpacity() {
        return opacity;
    }

    public void setAlpha(float alpha) {
        this.opacity = alpha;
    }

    /**
     * The text screen offers no background: a plain text has none.
     */
    public boolean hasBackground() {
        return false;
    }

    public int getBackgroundColor() {
        return 0;
    }

    /**
     * Centred, as the preview shows it.
     */
    public int getTextAlignment() {
        return Gravity.CENTER;
    }

    public int getTextStyle() {
        return Typeface.NORMAL;
    }
}
