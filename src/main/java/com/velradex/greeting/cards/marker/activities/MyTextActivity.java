/*
 * Lets the user type a text sticker, style it with font, size, color and shadow, and return the
 * style to the caller as a TextStickerProperties extra. onCreate binds the views and attaches
 * listeners. The text watcher, seek bars, multi-color button and font grid each write into shared
 * fields (textSize, shadowSize, customColor, charColors, spannedText, fontIndex) and restyle
 * previewText as they go. When isFromEdit is set, a passed-in sticker is pushed through those same
 * listeners after a delay, and isEdited then tracks later changes. On Done, an unchanged edit just
 * finishes; otherwise the preview is relaid out and every field is sent back.
 */
package com.velradex.greeting.cards.marker.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.TextStickerProperties;
import com.velradex.greeting.cards.marker.seekBar.ColorPickerSeekBar;
import com.velradex.greeting.cards.marker.seekBar.DiscreteSeekBar;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * The color, text-size and font panels share one area. Each show...Panel method raises its panel,
 * highlights its own button and greys the other two, then plays a circular reveal. The reveal's
 * listener hides the other two panels.
 */
public class MyTextActivity extends BaseActivity {
    /**
     * Index into fontFiles of the font now on the preview. It is set by applyFont and by the font
     * grid, and sent back on Done.
     */
    private int fontIndex;
    /**
     * Package-private so the Hide...Listener classes can set these panels to GONE after a reveal.
     */
    LinearLayout colorLayout;
    LinearLayout textSizeLayout;
    LinearLayout fontLayout;
    /**
     * The sticker passed in for editing. It is null when creating a new sticker, or when the
     * intent carried no such extra.
     */
    private TextStickerProperties stickerProperties;
    private ImageButton textSizeButton;
    protected Typeface previewTypeface;
    private ImageButton colorButton;
    /**
     * Tap targets that open the panels. The frame of the open panel is made unclickable so it
     * cannot be reopened while it is shown.
     */
    private FrameLayout colorFrame;
    private ImageButton fontButton;
    private FrameLayout fontFrame;
    private FrameLayout sizeFrame;
    /**
     * The live preview. Every control restyles it, and its text, measured size, shadow values and
     * alpha are what Done reports.
     */
    private TextView previewText;
    /**
     * True when the intent asked to edit an existing sticker. Only then do control changes set
     * isEdited.
     */
    private boolean isFromEdit;
    private ScrollView scrollView;
    /**
     * Non-null while the preview shows per-character colors. returnStickerResult reads its
     * presence as the multi-color flag.
     */
    private SpannableString spannedText;
    /**
     * Seek bar positions of the two color bars, kept so a loaded sticker can put the bars back
     * where they were.
     */
    private int textColorProgress;
    private int shadowColorProgress;
    // Color.WHITE (-1), the text colour while every character gets its own random color
    private int customColor = Color.WHITE;
    // Set while every character gets its own random color; a picked colour, white too, clears it
    private boolean multiColorMode = true;
    /**
     * Scratch value for the coloring loops; it holds the last random color generated.
     */
    private int randomColor;
    /**
     * Preview text size in sp, derived from the size bar as progress * 0.5 + 10 and truncated. For
     * example, progress 81 gives 40 + 10 = 50.
     */
    private int textSize;
    /**
     * Shadow offset used for both dx and dy. It is the shadow bar value divided by 10 and
     * truncated, so 25 gives 2.
     */
    private int shadowSize;
    private int shadowColor;
    private RelativeLayout editLayout;
    /**
     * Set by control changes in edit mode. An edit with no changes finishes without returning a
     * result.
     */
    private boolean isEdited;
    /**
     * One color per character of the preview text while in multi-color mode, in text order.
     */
    private ArrayList<Integer> charColors = new ArrayList<>();
    /**
     * These alphas are passed through to the result. This screen only sets defaults for a new
     * sticker (text 255, background 0) or copies them from a loaded one.
     */
    private int textAlpha;
    private int backgroundAlpha;
    /**
     * Label shown in each font grid row, indexed by adapter position, so it needs at least as many
     * entries as fontFiles.
     */
    private String[] sampleTexts = {"ABC", "ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC","ABC",};
    /**
     * Font file names under the assets' fonts folder. An index into this array is what the sticker
     * stores as its font.
     */
    private String[] fontFiles = {
            "AlexBrush-Regular.ttf",
            "actionj.ttf",
            "barbatrick.ttf",
            "BRICK.TTF",
            "BroadcastTitling.ttf",
            "Casper.ttf",
            "chant.ttf",
            "CHLORINR.TTF",
            "ChopinScript.ttf",
            "DancingScript-Bold.otf",
            "earwig factory rg.ttf",
            "Eutemia.ttf",
            "glazkrak.ttf",
            "giant tigers.ttf",
            "HOMOARAK.TTF",
            "GreatVibes-Regular.ttf",
            "If.ttf",
            "induction.ttf",
            "James Almacen.ttf",
            "LittleLordFontleroyNF.ttf" };


    /**
     * Fully opaque color; nextInt(256) draws each channel from 0 to 255 inclusive.
     */
    private int newRandomColor() {
        Random random = new Random();
        return Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /**
     * Fades out and hides both loading spinners. It is called 400 ms after a loaded sticker has
     * been applied.
     */
    private void hideProgressBars(ProgressBar progressBarForTextView, ProgressBar progressBarForEditText) {
        try {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            progressBarForTextView.setAnimation(fadeOutAnimation);
            progressBarForTextView.setVisibility(View.GONE);
            progressBarForEditText.setAnimation(fadeOutAnimation);
            progressBarForEditText.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreviewTypeface(Typeface typeface) {
        try {
            // Does nothing if the preview view has not been found yet.
            if (previewText != null) {
                previewText.setTypeface(typeface);
                previewText.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPreviewTextSize(int size) {
        try {
            // The int widens to the float overload of setTextSize, which reads the value as scaled
            // pixels (sp).
            previewText.setTextSize(size);
            previewText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShadowStyle(int dx, int color) {
        try {
            if (previewText != null) {
                // Shadow radius is fixed at 1.5 px and the same dx is used for both axes, so one
                // value moves the shadow diagonally right and down.
                previewText.setShadowLayer(1.5f, dx, dx, color);
                previewText.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resetSeekBars(DiscreteSeekBar textSizeSeekBar, DiscreteSeekBar shadowSeekBar) {
        // Through the bars' listeners, progress 81 gives textSize (int) 40.5 + 10 = 50, and
        // progress 9 gives shadowSize (int) 0.9 = 0.
        textSizeSeekBar.setProgress(81);
        shadowSeekBar.setProgress(9);
    }

    private void loadStickerState(EditText editTextForText, DiscreteSeekBar shadowSeekBar, DiscreteSeekBar textSizeSeekBar, ColorPickerSeekBar colorPickerSeekBar, ColorPickerSeekBar shadowColorPickerSeekBar, ProgressBar progressBarForTextView, ProgressBar progressBarForEditText) {
        // Puts a saved sticker back into the controls. It runs after onCreate has attached the
        // listeners, so each setProgress below goes through the same listener code as a user drag
        // and restyles the preview.
        try {
            // Set here too: the size bar's listener does not fire when its progress stays at 0.
            textSize = stickerProperties.getTextSize();
            // Set before the text is filled in, so the watcher's reaction to the setText below
            // follows the sticker's mode.
            multiColorMode = stickerProperties.isMultiColor();
            editTextForText.setText(stickerProperties.getText());
            previewText.setText(stickerProperties.getText());
            // This is the inverse of the shadow listener: a stored size of 3 becomes progress 30,
            // which the listener divides back to 3.
            shadowSeekBar.setProgress((int) (stickerProperties.getShadowSize() * 10.0F));
            // This is the inverse of the size listener: a stored size of 50 becomes (50 - 10) /
            // 0.5 = 80, and 80 * 0.5 + 10 gives 50 again.
            textSizeSeekBar.setProgress((int) ((stickerProperties.getTextSize() - 10) / 0.5f));
            colorPickerSeekBar.setProgress(stickerProperties.getTextColorProgress());
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[stickerProperties.getFontIndex()]));
            applyFont(stickerProperties.getFontIndex());
            textAlpha = stickerProperties.getTextAlpha();
            backgroundAlpha = stickerProperties.getBackgroundAlpha();
            shadowColorPickerSeekBar.setProgress(stickerProperties.getShadowColorProgress());

            // This step comes after the color bar's setProgress above, whose listener cleared
            // spannedText and charColors. The saved per-character colors are therefore rebuilt
            // last, and charColors must hold at least one color per character of the saved text.
            if (stickerProperties.isMultiColor()) {
                charColors.clear();
                charColors = stickerProperties.getCharColors();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                spannedText = new SpannableString(stickerProperties.getText());
                for (int a = 0; a < stickerProperties.getText().length(); a++) {
                    spannedText.setSpan(new ForegroundColorSpan(charColors.get(a)), a, a + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(spannedText);
                }
                // Clears any shader on the paint so the per-character spans decide the colors.
                previewText.getPaint().setShader(null);
                previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
                previewText.invalidate();
            }

            previewText.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);
            // The setProgress calls above reach the bars' listeners, which mark the text edited.
            isEdited = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted outside the try, so the spinners are hidden even when loading threw.
        new Handler().postDelayed(() -> hideProgressBars(progressBarForTextView, progressBarForEditText), 400L);
    }

    /**
     * Multi-color button. Setting multiColorMode keeps multi-color mode, so later typing also
     * gets random per-character colors.
     */
    private void randomizeCharColors(View v) {
        try {
            // Randomizing counts as a change only when editing an existing sticker.
            if (isFromEdit)
                isEdited = true;
            customColor = Color.WHITE;
            multiColorMode = true;
            // Every character gets a fresh color, so pressing the button again reshuffles all of
            // them. For example, the text "Hi" gets two random opaque colors, one at index 0 and
            // one at index 1.
            charColors.clear();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannedText = new SpannableString(previewText.getText().toString());
            for (int a = 0; a < previewText.getText().toString().length(); a++) {
                randomColor = newRandomColor();
                charColors.add(randomColor);
                spannedText.setSpan(new ForegroundColorSpan(randomColor), a, a + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append(spannedText);
            }
            previewText.getPaint().setShader(null);
            // BufferType.SPANNABLE keeps the spans, so each character shows its own color.
            previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
            previewText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyFont(int index) {
        try {
            // Loads the font file for this index from the assets and shows it on the preview. The
            // same index is what Done reports as the font.
            fontIndex = index;
            previewTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[index]);
            setPreviewTypeface(previewTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The circle grows from the left edge at mid-height, from radius 0 to twice the width. Its
     * listener hides the color and font panels once the reveal ends.
     */
    private void revealTextSizeLayout() {
        // Circular reveal exists only from Lollipop on. Older versions just show the panel, and
        // since no listener runs there, the other panels are only covered through the earlier
        // bringToFront call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The circle's center sits at the left edge, half way down. For example, a 400 by
                // 120 panel reveals from (0, 60) out to radius 800.
                int centerY = textSizeLayout.getHeight() / 2;
                int endRadius = textSizeLayout.getWidth() * 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(textSizeLayout, 0, centerY, 0, endRadius);
                anim.setDuration(150L);
                textSizeLayout.setVisibility(View.VISIBLE);
                anim.start();
                // When the reveal ends, this hides the color and font panels, leaving only the
                // size panel shown.
                anim.addListener(new HideColorAndFontLayersListener(MyTextActivity.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textSizeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showTextSizePanel(TextView textViewForSize, TextView textViewForColor, TextView textViewForFont, View view) {
        try {
            // The size frame is unclickable while its panel is open; the other two stay tappable
            // so the user can switch panels.
            fontFrame.setClickable(true);
            sizeFrame.setClickable(false);
            colorFrame.setClickable(true);
            // Highlights the size button and label and greys the color and font ones, marking
            // which panel is active.
            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_color));
            textViewForSize.setTextColor(getResources().getColor(R.color.ic_color_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForColor.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForFont.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            // Raised above the other panels and set INVISIBLE, the panel takes part in layout
            // during the 250 ms wait, so the reveal reads its real width and height.
            textSizeLayout.bringToFront();
            textSizeLayout.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(() -> revealTextSizeLayout(), 250L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void revealFontLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Same reveal geometry as the size panel, from the left edge at mid-height out to
                // twice the width.
                int centerY = fontLayout.getHeight() / 2;
                int endRadius = fontLayout.getWidth() * 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(fontLayout, 0, centerY, 0, endRadius);
                anim.setDuration(150L);
                fontLayout.setVisibility(View.VISIBLE);
                anim.start();
                // When the reveal ends, this hides the color and size panels.
                anim.addListener(new HideColorAndSizeLayersListener(MyTextActivity.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fontLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showFontPanel(TextView textViewForSize, TextView textViewForColor, TextView textViewForFont, View view) {
        try {
            // Same switching steps as showTextSizePanel, with the font panel active and marked in
            // the font highlight color.
            fontFrame.setClickable(false);
            sizeFrame.setClickable(true);
            colorFrame.setClickable(true);
            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForSize.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForColor.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_font_color));
            textViewForFont.setTextColor(getResources().getColor(R.color.ic_font_color));
            fontLayout.bringToFront();
            fontLayout.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(() -> revealFontLayout(), 250L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void revealColorLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Same reveal geometry as the other panels, from the left edge at mid-height out
                // to twice the width.
                int centerY = colorLayout.getHeight() / 2;
                int endRadius = colorLayout.getWidth() * 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(colorLayout, 0, centerY, 0, endRadius);
                anim.setDuration(150L);
                colorLayout.setVisibility(View.VISIBLE);
                anim.start();
                // When the reveal ends, this hides the font and size panels.
                anim.addListener(new HideFontAndSizeLayersListener(MyTextActivity.this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            colorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showColorPanel(TextView textViewForSize, TextView textViewForColor, TextView textViewForFont, View view) {
        try {
            // Same switching steps as showTextSizePanel, with the color panel active.
            fontFrame.setClickable(true);
            sizeFrame.setClickable(true);
            colorFrame.setClickable(false);
            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForSize.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_color));
            textViewForColor.setTextColor(getResources().getColor(R.color.ic_color_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            textViewForFont.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            colorLayout.bringToFront();
            colorLayout.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(() -> revealColorLayout(), 250L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDoneClicked(EditText editTextForText, View view) {
        try {
            // Text made only of whitespace counts as empty and is refused with a toast.
            if ((editTextForText.getText().toString().trim()).length() == 0) {
                Toast.makeText(getApplicationContext(), "Please enter some text", Toast.LENGTH_SHORT).show();
            } else {
                // An edit with no changes finishes without calling setResult; any change, or a new
                // sticker, goes through the relayout and returns the result.
                if (isFromEdit && !isEdited)
                    finish();
                else
                    relayoutThenReturn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null spannedText is what marks the sticker multi-color; picking a single color sets it
     * to null.
     */
    private void returnStickerResult() {
        try {
            // Collects the preview's current state and every tracked field into a new
            // TextStickerProperties, returns it as the "TextStickerProperties" extra with
            // RESULT_OK, and closes the screen.
            Intent intent = new Intent();
            TextStickerProperties textStickerProperties = new TextStickerProperties();
            textStickerProperties.setText(previewText.getText().toString());
            textStickerProperties.setEdited(isEdited);
            textStickerProperties.setTextColorProgress(textColorProgress);
            textStickerProperties.setShadowColorProgress(shadowColorProgress);
            textStickerProperties.setTextSize(textSize);
            textStickerProperties.setShadowSize(shadowSize);
            // The measured size comes from the layout pass that relayoutThenReturn waited for.
            textStickerProperties.setWidth(previewText.getMeasuredWidth());
            textStickerProperties.setHeight(previewText.getMeasuredHeight());
            textStickerProperties.setShadowColor(shadowColor);
            // Shadow values are read back from the preview, so they match what was drawn: radius
            // 1.5, with dx equal to dy.
            textStickerProperties.setShadowRadius(previewText.getShadowRadius());
            textStickerProperties.setShadowDx(previewText.getShadowDx());
            textStickerProperties.setShadowDy(previewText.getShadowDy());
            textStickerProperties.setFontIndex(fontIndex);
            textStickerProperties.setCustomColor(customColor);
            // Only multi-color stickers get the flag enabled and the per-character colors
            // attached.
            if (spannedText != null) {
                textStickerProperties.enableMultiColor();
                textStickerProperties.setCharColors(charColors);
            }
            textStickerProperties.setBackgroundAlpha(backgroundAlpha);
            textStickerProperties.setTextAlpha(textAlpha);
            textStickerProperties.setAlpha(previewText.getAlpha());
            intent.putExtra("TextStickerProperties", textStickerProperties);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 300 ms delay gives a layout pass time to run, so the returned measured width and height
     * reflect the wrapped text.
     */
    private void relayoutThenReturn() {
        // Wrap content on both axes, so the preview's size follows its text when it is measured.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        previewText.setLayoutParams(layoutParams);
        new Handler().postDelayed(this::returnStickerResult, 300L);
    }

    @Override
    @SuppressLint({"ResourceAsColor"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.text);

        try {
            EditText editTextForText = findViewById(R.id.et_text);
            previewText = findViewById(R.id.tv_preview);
            scrollView = findViewById(R.id.scroll_view);
            ProgressBar progressBarForTextView = findViewById(R.id.progress_bar_for_text_view);
            ProgressBar progressBarForEditText = findViewById(R.id.progress_bar_for_edit_text);
            editLayout = findViewById(R.id.edittextlay);
            // The launching intent must carry extras. Without them requireNonNull throws here, and
            // the outer catch skips the rest of the setup.
            isFromEdit = Objects.requireNonNull(getIntent().getExtras()).getBoolean("isFromEdit");
            textSizeButton = findViewById(R.id.textsizebutton);
            colorButton = findViewById(R.id.colorbutton);
            fontButton = findViewById(R.id.fontbutton);
            colorFrame = findViewById(R.id.color_frame);
            sizeFrame = findViewById(R.id.size_frame);
            fontFrame = findViewById(R.id.font_frame);
            LinearLayout doneButton = findViewById(R.id.done);
            colorLayout = findViewById(R.id.color_layout);
            textSizeLayout = findViewById(R.id.text_size_layout);
            fontLayout = findViewById(R.id.text_font_layout);
            final TextView textViewForMultiColor = findViewById(R.id.colortext);
            final TextView textViewForColor = findViewById(R.id.colortext1);
            final TextView textViewForSize = findViewById(R.id.sizetext);
            final TextView textViewForFont = findViewById(R.id.fonttext);
            final TextView textViewForTextSize = findViewById(R.id.textsizetext);
            final TextView textViewForShadowSize = findViewById(R.id.shadowsizetext);
            final TextView textViewForShadowColor = findViewById(R.id.shadowcolortext);
            final TextView textViewForTextColor = findViewById(R.id.textcolortext);
            // The color frame starts unclickable, the same state showColorPanel leaves it in while
            // the color panel is open.
            colorFrame.setClickable(false);
            colorFrame.setFocusable(false);
            // One typeface from the assets, shared by the panel labels and the input field.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");
            textViewForMultiColor.setTypeface(typeface);
            textViewForColor.setTypeface(typeface);
            textViewForSize.setTypeface(typeface);
            textViewForFont.setTypeface(typeface);
            textViewForTextSize.setTypeface(typeface);
            textViewForShadowSize.setTypeface(typeface);
            textViewForShadowColor.setTypeface(typeface);
            textViewForTextColor.setTypeface(typeface);
            editTextForText.setTypeface(typeface);
            final RecyclerView fontsRecyclerView = findViewById(R.id.font_recycler_view);
            // Font grid with two columns, scrolling vertically.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
            fontsRecyclerView.setLayoutManager(layoutManager);
            // The adapter gets the activity's fontFiles array. Selecting a row writes back into
            // the activity's fontIndex and isEdited.
            FontAdapter fontAdapter = new FontAdapter(this, fontFiles);
            fontsRecyclerView.setAdapter(fontAdapter);
            final ColorPickerSeekBar colorPickerSeekBar = findViewById(R.id.text_color_seekbar);
            final ColorPickerSeekBar shadowColorPickerSeekBar = findViewById(R.id.shadow_color_seekbar);
            final DiscreteSeekBar shadowSeekBar = findViewById(R.id.shadow_Seekbar);
            final DiscreteSeekBar textSizeSeekBar = findViewById(R.id.text_size);
            CardView multiColorButton = findViewById(R.id.multi_color);
            // Edit mode shows spinners and loads the sticker 300 ms later. By then the listeners
            // below are attached, so loading restyles the preview through them.
            if (isFromEdit) {
                progressBarForTextView.setVisibility(View.VISIBLE);
                progressBarForEditText.setVisibility(View.VISIBLE);
                stickerProperties = (TextStickerProperties) getIntent().getSerializableExtra("TextStickerProperties");
                if (stickerProperties != null)
                    new Handler().postDelayed(() -> loadStickerState(editTextForText, shadowSeekBar, textSizeSeekBar, colorPickerSeekBar, shadowColorPickerSeekBar, progressBarForEditText, progressBarForTextView), 300L);
                else
                    Toast.makeText(this, "Error in getting properties", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    shadowColorPickerSeekBar.setMax(100);
                    previewText.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.VISIBLE);
                    // A new sticker starts with an opaque text alpha (255) and a fully transparent
                    // background alpha (0).
                    backgroundAlpha = 0;
                    textAlpha = 255;
                    previewText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[0]));
                    applyFont(0);
                    // Posted so it runs after onCreate returns. By then the bar listeners are
                    // attached and turn the progress values into textSize and shadowSize.
                    new Handler().post(() -> resetSeekBars(textSizeSeekBar, shadowSeekBar));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each change copies the input into the preview, then either recolors it per character
            // or applies the single chosen color.
            editTextForText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        if (isFromEdit) {
                            // In edit mode the text counts as changed only when it differs from
                            // the loaded text.
                            if (stickerProperties != null && !stickerProperties.getText().equals(editTextForText.getText().toString())) {
                                isEdited = true;
                            }

                            if (stickerProperties != null) {
                                // A sticker loaded as multi-color returns to random per-character
                                // colors on each change, even if a single color was picked since.
                                if (stickerProperties.isMultiColor()) {
                                    customColor = Color.WHITE;
                                    multiColorMode = true;
                                }
                            }
                        }
                        previewText.setText(editTextForText.getText().toString());
                        // All characters are recolored on each change, so earlier colors are not
                        // kept. For example, typing a third letter after "Hi" gives three new
                        // colors.
                        if (multiColorMode) {
                            charColors.clear();
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                            spannedText = new SpannableString(previewText.getText().toString());
                            for (int a = 0; a < previewText.getText().toString().length(); a++) {
                                randomColor = newRandomColor();
                                charColors.add(randomColor);
                                spannedText.setSpan(new ForegroundColorSpan(randomColor), a, a + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableStringBuilder.append(spannedText);
                            }
                            previewText.getPaint().setShader(null);
                            previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
                            previewText.invalidate();
                        } else {
                            // Single-color mode applies customColor to the whole plain text.
                            previewText.setTextColor(customColor);
                        }

                        // Counts the raw input, spaces included. The toast shows on every change
                        // while the input is 32 characters or longer.
                        if (editTextForText.getText().length() >= 32) {
                            Toast.makeText(getApplicationContext(), "Maximum length reached", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Re-applies textSize and scrolls down so the preview's growing text stays
                        // in view.
                        previewText.requestLayout();
                        previewText.setTextSize(textSize);
                        scrollView.scrollTo(0, scrollView.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });

            // Each frame opens its own panel. The handlers also get the three labels so they can
            // recolor them.
            colorFrame.setOnClickListener(view -> showColorPanel(textViewForSize, textViewForColor, textViewForFont, view));
            fontFrame.setOnClickListener(view -> showFontPanel(textViewForSize, textViewForColor, textViewForFont, view));
            sizeFrame.setOnClickListener(view -> showTextSizePanel(textViewForSize, textViewForColor, textViewForFont, view));
            doneButton.setOnClickListener(view -> onDoneClicked(editTextForText, view));

            colorPickerSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        // In edit mode any color pick counts as a change, including one made by
                        // loadStickerState.
                        if (isFromEdit)
                            isEdited = true;
                        // Picking a color drops the per-character spans and colors and rewrites
                        // the text as plain. One color then covers the whole text, and Done
                        // reports the sticker as single-color.
                        if (spannedText != null) {
                            spannedText = null;
                            charColors.clear();
                            previewText.setText(previewText.getText().toString(), TextView.BufferType.NORMAL);
                        }
                        // A picked pure white is a colour too: later typing keeps it.
                        multiColorMode = false;
                        customColor = color;
                        previewText.setTextColor(customColor);
                        // The bar position is kept so a loaded sticker can restore it.
                        textColorProgress = seekBar.getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            shadowColorPickerSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {
                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {
                    try {
                        if (isFromEdit)
                            isEdited = true;
                        shadowColor = color;
                        // Keeps the current shadowSize as the offset and changes only the color.
                        previewText.setShadowLayer(1.5F, shadowSize, shadowSize, shadowColor);
                        shadowColorProgress = seekBar.getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            shadowSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    try {
                        if (isFromEdit)
                            isEdited = true;
                        // Truncates: values 0 to 9 give 0, meaning no offset, and 25 gives 2.
                        shadowSize = (int) (value / 10.0F);
                        setShadowStyle(shadowSize, shadowColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });

            textSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (isFromEdit)
                            isEdited = true;
                        // Maps progress to sp: 0 gives 10, and each step adds half a point,
                        // truncated. For example, 81 gives 50.
                        textSize = (int) (progress * 0.5F) + 10;
                        setPreviewTextSize(textSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });

            // The multi-color button randomizes every character's color.
            multiColorButton.setOnClickListener(this::randomizeCharColors);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Font grid adapter. It is an inner class because it writes the selection straight into the
     * activity's fontIndex and isEdited.
     */
    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        private Context context;
        private String[] fontFiles;
        /**
         * Position shown with the filled radio button. In edit mode each bind replaces it with the
         * activity's fontIndex.
         */
        private int selectedIndex = 0;

        private void selectFont(int position, View v) {
            // Marks the tapped font, applies it to the preview, and redraws every row so only the
            // new one shows as selected.
            selectedIndex = position;
            if (isFromEdit)
                isEdited = true;
            fontIndex = position;
            applyFont(fontIndex);
            notifyDataSetChanged();
        }

        FontAdapter(Context context, String[] fontFiles) {
            this.context = context;
            this.fontFiles = fontFiles;
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.font_item_layout, parent, false);
            return new FontViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FontViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            try {
                holder.fontNameView.setText(sampleTexts[position]);
                // Each row shows its label in its own font, loaded from the assets on every bind.
                holder.fontNameView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + MyTextActivity.this.fontFiles[position]));
                holder.touchArea.setOnClickListener(view -> selectFont(position, view));
                // In edit mode the activity's fontIndex decides the marked row; selectFont keeps
                // it equal to selectedIndex.
                if (isFromEdit)
                    selectedIndex = fontIndex;
                if (selectedIndex == position)
                    holder.selectedImageView.setImageResource(R.drawable.ic_radiobutton1);
                else
                    holder.selectedImageView.setImageResource(R.drawable.ic_radiobutton);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row per font file.
            return fontFiles.length;
        }

        class FontViewHolder extends RecyclerView.ViewHolder {
            private TextView fontNameView;
            private ImageView selectedImageView;
            private View touchArea;

            FontViewHolder(View view) {
                super(view);
                // Binds the tap area, label and radio image from font_item_layout.
                touchArea = view.findViewById(R.id.font_touch);
                fontNameView = view.findViewById(R.id.tv_font);
                selectedImageView = view.findViewById(R.id.font_seletd_img_view);
            }
        }
    }
}
