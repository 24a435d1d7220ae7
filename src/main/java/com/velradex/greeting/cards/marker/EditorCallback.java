package com.velradex.greeting.cards.marker;

import stickers.StickerItem;

/**
 * What the editor's own views (photo, sticker layer) call back on the card editor that hosts them.
 * They reach it through their context.
 */
public interface EditorCallback {

    /**
     * The photo was tapped: ask whether to change it.
     */
    void onAlbumDismissed();

    void onEditTextSticker(StickerItem sticker);

    void disableSaveButton();

    void enableSaveButton();
}
