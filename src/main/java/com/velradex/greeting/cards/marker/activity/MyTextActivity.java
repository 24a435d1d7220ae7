/*
 * An Android screen for building or re-editing a text sticker. Typed text is mirrored into a
 * preview TextView, and three tabbed panels change its size and shadow, its color (one solid color
 * or a random color per character) and its font. Done sends the resulting TextStickerProperties
 * back to the caller. The listeners share fields such as textSize, shadowSize, textColor,
 * fontIndex, spannedText/colorList and the modified flag. In edit mode the saved properties are
 * applied after onCreate has attached every listener, and only then is modified reset. Opening a
 * tab recolors the tab labels and reveals its panel after a delay; the other panels are hidden
 * once the reveal ends.
 */
package com.velradex.greeting.cards.marker.activity;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.R;
import com.velradex.greeting.cards.marker.TextStickerProperties;
import com.velradex.greeting.cards.marker.seekBar.ColorPickerSeekBar;
import com.velradex.greeting.cards.marker.seekBar.DiscreteSeekBar;

import java.util.ArrayList;
import java.util.Random;

/**
 * Every value returned in the result is read from the fields below and the preview view at the
 * moment Done is accepted, not from the properties that were passed in.
 */
public class MyTextActivity extends AppCompatActivity {

    /**
     * textSize is in sp, and shadowSize is the shadow's x/y offset in pixels. The *Progress
     * fields hold seek bar positions saved for restoring.
     */
    private int textSize , shadowSize , shadowColor , shadowColorProgress , textColorProgress;

    private RelativeLayout editTextLayout;

    private ScrollView scrollView;

    private ImageButton textSizeButton , colorButton , fontButton;

    protected Typeface currentTypeface;

    private FrameLayout colorFrame , sizeFrame , fontFrame;

    /**
     * A value of -1 marks random per-character coloring; the text watcher, colorizeText and the
     * text color bar each test or set it, and it is returned unchanged as the custom color.
     */
    private int textColor = -1;

    private TextView previewText;

    private TextStickerProperties properties;

    private LinearLayout colorPanel , textSizePanel , fontPanel;

    /**
     * Read from the "isFromEdit" extra; it decides whether listeners set modified and whether the
     * font list follows fontIndex.
     */
    private boolean fromEdit;

    private int fontIndex;

    /**
     * Only meaningful in edit mode; when it is still false at Done, the screen closes without
     * setting a result.
     */
    private boolean modified;

    /**
     * Holds one color per character of the preview, in order, so entry i belongs to character i;
     * it is returned as the character colors when multicolor is on.
     */
    private ArrayList<Integer> colorList = new ArrayList<>();

    /**
     * A non-null value means multicolor is the current mode; the text color bar clears it, and
     * finishWithResult checks it to decide whether to enable multicolor in the result.
     */
    private SpannableString spannedText;

    private int currentColor;

    /**
     * No control on this screen changes these; a new sticker gets 0 and 0xff, and an edited one
     * keeps its saved values, so both pass straight through to the result.
     */
    private int textAlpha , backgroundAlpha;

    /**
     * The sample label for each font row, indexed by adapter position; it must have at least as
     * many entries as fontFiles, since the adapter's count comes from fontFiles.
     */
    private String[] previewTexts = {"ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC",
            "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC", "ABC" };

    /**
     * Asset names loaded from "fonts/"; the stored fontIndex is a position in this array, so
     * reordering or removing entries changes which font a saved sticker gets back.
     */
    private String [] fontFiles = {"AlexBrush-Regular.ttf", "actionj.ttf", "barbatrick.ttf", "BRICK.TTF",
            "BroadcastTitling.ttf", "Casper.ttf", "chant.ttf", "CHLORINR.TTF", "ChopinScript.ttf", "DancingScript-Bold.otf",
            "earwig factory rg.ttf", "Eutemia.ttf", "glazkrak.ttf", "giant tigers.ttf", "HOMOARAK.TTF"
            , "GreatVibes-Regular.ttf" , "If.ttf" , "induction.ttf" ,"James Almacen.ttf" ,"LittleLordFontleroyNF.ttf"};

    /**
     * Finds the views, chooses between restoring a saved sticker and applying defaults, then
     * attaches every listener; the restore and default steps are posted so they run after these
     * listeners exist.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.text);

        // Any exception here is only logged, and the remaining setup, including the listeners, is
        // skipped.
        try {


            EditText editText = findViewById(R.id.et_text);

            previewText = findViewById(R.id.tv_preview);

            scrollView = findViewById(R.id.scroll_view);

            ProgressBar progressBarForTextView = findViewById(R.id.progress_bar_for_text_view);

            ProgressBar progressBarForEditText = findViewById(R.id.progress_bar_for_edit_text);

            editTextLayout = findViewById(R.id.edittextlay);

            // The extra is read as false when the key is absent.
            fromEdit = getIntent().getExtras().getBoolean("isFromEdit");

            textSizeButton = findViewById(R.id.textsizebutton);

            colorButton = findViewById(R.id.colorbutton);

            fontButton = findViewById(R.id.fontbutton);

            colorFrame = findViewById(R.id.color_frame);

            sizeFrame = findViewById(R.id.size_frame);

            fontFrame = findViewById(R.id.font_frame);

            LinearLayout done = findViewById(R.id.done);

            colorPanel = findViewById(R.id.color_layout);

            textSizePanel = findViewById(R.id.text_size_layout);

            fontPanel = findViewById(R.id.text_font_layout);

            TextView multiColorLabel = findViewById(R.id.colortext);

            TextView colorTabLabel = findViewById(R.id.colortext1);

            TextView sizeTabLabel = findViewById(R.id.sizetext);

            TextView fontTabLabel = findViewById(R.id.fonttext);

            TextView textSizeLabel = findViewById(R.id.textsizetext);

            TextView shadowSizeLabel = findViewById(R.id.shadowsizetext);

            TextView shadowColorLabel = findViewById(R.id.shadowcolortext);

            TextView textColorLabel = findViewById(R.id.textcolortext);

            // The frame of the open tab ignores clicks, as showColorPanel arranges, so the color
            // tab is treated as the open one at start.
            colorFrame.setClickable(false);
            colorFrame.setFocusable(false);

            // One typeface is used for every label and for the text field, separate from the
            // selectable sticker fonts.
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");

            multiColorLabel.setTypeface(tf);
            colorTabLabel.setTypeface(tf);
            sizeTabLabel.setTypeface(tf);
            fontTabLabel.setTypeface(tf);
            textSizeLabel.setTypeface(tf);
            shadowSizeLabel.setTypeface(tf);
            shadowColorLabel.setTypeface(tf);
            textColorLabel.setTypeface(tf);
            editText.setTypeface(tf);



            RecyclerView recyclerView = findViewById(R.id.font_recycler_view);
            // Two font rows per line, scrolling vertically.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this , 2 , LinearLayoutManager.VERTICAL , false);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(new FontAdapter(this , fontFiles));

            ColorPickerSeekBar textColorSeekBar = findViewById(R.id.text_color_seekbar);

            // Colorseekbar for shadow color
            ColorPickerSeekBar shadowColorSeekBar = findViewById(R.id.shadow_color_seekbar);

            // Seekbar for shadow size
            DiscreteSeekBar shadowSizeSeekBar = findViewById(R.id.shadow_Seekbar);

            // Seekbar for text size
            DiscreteSeekBar textSizeSeekBar = findViewById(R.id.text_size);

            // Multicolor button
            CardView multiColorCard = findViewById(R.id.multi_color);



            // When editing an existing sticker, show the progress bars while its properties are restored
            if (fromEdit) {

                // Both bars stay up until hideProgressBars runs, which only the restore path
                // schedules.
                progressBarForTextView.setVisibility(View.VISIBLE);
                progressBarForEditText.setVisibility(View.VISIBLE);

                properties = (TextStickerProperties) getIntent().getSerializableExtra("TextStickerProperties");

                // To get the properites of the Textsticker and setting the properties of previewTextView
                if (properties != null){
                    // The post runs after onCreate returns, so the seek bar listeners set below
                    // are already attached; the setProgress calls made during the restore then
                    // recompute textSize and shadowSize through them.
                    new Handler().postDelayed(() -> restoreStickerProperties(editText , shadowSizeSeekBar , textSizeSeekBar ,
                            textColorSeekBar , shadowColorSeekBar , progressBarForEditText , progressBarForTextView) , 300);
                } else {
                    // On this path no restore runs, so the progress bars are never hidden.
                    Toast.makeText(this, "Error in getting properties", Toast.LENGTH_SHORT).show();
                }

            } else {

                try {

                    shadowColorSeekBar.setMax(100);

                    previewText.setVisibility(View.VISIBLE);

                    editTextLayout.setVisibility(View.VISIBLE);

                    // A fresh sticker starts with a fully transparent background and fully opaque
                    // text.
                    backgroundAlpha = 0;

                    textAlpha = 0xff;

                    previewText.setTypeface(Typeface.createFromAsset(getAssets() , "fonts/" + fontFiles[0]));

                    // Loads font 0 again through applyFont so that fontIndex and currentTypeface
                    // match the preview.
                    applyFont(0);

                    // Posted so the listeners exist: progress 81 gives textSize (int)(40.5)+10 =
                    // 50, and progress 9 gives shadowSize (int)(0.9) = 0.
                    new Handler().post(() -> setDefaultProgress(textSizeSeekBar , shadowSizeSeekBar));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // listener for edittext to check the user entered text
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    try {
                        if (fromEdit) {
                            // Only a change from the saved text counts as a modification here.
                            if (properties != null && !properties.getText().equals(editText.getText().toString())) {
                                modified = true;
                            }

                            // A saved multicolor sticker is switched back to random coloring, so
                            // each keystroke rerolls every character's color and the restored
                            // colors are lost.
                            if (properties != null && properties.isMultiColor()) {
                                textColor = -1;
                            }
                        }

                        // The plain text is copied first; the branch below either replaces it with
                        // a spanned copy or colors it as a whole.
                        previewText.setText(editText.getText().toString());

                        // Because textColor starts at -1, a new sticker is multicolored until a
                        // color is picked. Each change rebuilds every span: for "Hi", colorList
                        // gets two random colors and spans cover [0,1) and [1,2).
                        if (textColor == -1) {
                            colorList.clear();
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            spannedText = new SpannableString(previewText.getText().toString());
                            for (int i=0 ; i < previewText.getText().toString().length() ; i++){
                                currentColor = randomColor();
                                colorList.add(currentColor);
                                spannedText.setSpan(new ForegroundColorSpan(currentColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                builder.append(spannedText);
                            }
                            // The paint shader is cleared so the per-character span colors are
                            // what gets drawn.
                            previewText.getPaint().setShader(null);
                            previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
                            previewText.invalidate();
                        } else {
                            previewText.setTextColor(textColor);
                        }

                        // Only a notice is shown; the text is not shortened here.
                        if (editText.getText().length() >= 32) {
                            Toast.makeText(getApplicationContext(), "Maximum length reached", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        previewText.requestLayout();
                        // The current size is reapplied after every edit.
                        previewText.setTextSize(textSize);
                        // Scrolls to the bottom so the preview stays in view while typing.
                        scrollView.scrollTo(0, scrollView.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // closing all the other layouts except text size layout and changing the selection of the imageButton

            sizeFrame.setOnClickListener(v -> showSizePanel(sizeTabLabel , colorTabLabel , fontTabLabel , v));

            // closing all the other layouts except font layout and changing the selection of the imageButton

            fontFrame.setOnClickListener(v -> showFontPanel(sizeTabLabel , colorTabLabel , fontTabLabel , v));

            // closing all the other layouts except color picker layout and changing the selection of the imageButton
            colorFrame.setOnClickListener(v -> showColorPanel(sizeTabLabel , colorTabLabel , fontTabLabel , v));

            // Done goes through validateAndFinish, which may refuse, close without a result or
            // return the sticker.
            done.setOnClickListener(v -> validateAndFinish(editText , v));


            // applying color to the sticker

            textColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {

                    try {

                        if (fromEdit) {
                            modified = true;
                        }

                        // Leaving multicolor: dropping spannedText and colorList and resetting the
                        // text as NORMAL removes the spans, and spannedText being null is what
                        // later tells finishWithResult that multicolor is off.
                        if (spannedText != null){
                            spannedText = null;
                            colorList.clear();
                            previewText.setText(previewText.getText().toString(), TextView.BufferType.NORMAL);
                        }

                        // The picked color becomes the text color.
                        // textColorProgress keeps the bar position so an edit can restore it.
                        MyTextActivity.this.textColor = color;

                        previewText.setTextColor(MyTextActivity.this.textColor);
                        // The bar position, not the color, is what an edit uses to restore this
                        // bar.
                        MyTextActivity.this.textColorProgress = seekBar.getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });



            // applying text shadow to sticker

            shadowColorSeekBar.setOnColorSeekBarChangeListener(new ColorPickerSeekBar.OnColorSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onColorChanged(SeekBar seekBar, int color, boolean fromUser) {

                    try {
                        if (fromEdit) {
                            modified = true;
                        }

                        MyTextActivity.this.shadowColor = color;

                        // The blur is fixed at 1.5. shadowSize is passed as both dx and dy, so a
                        // larger value moves the shadow further down and to the right.
                        previewText.setShadowLayer(1.5f , shadowSize , shadowSize , MyTextActivity.this.shadowColor);

                        // As with the text color, the bar position is saved for restoring.
                        shadowColorProgress = seekBar.getProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            // setting up shadow size from user using seekbar

            shadowSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {

                    try {
                        if (fromEdit) {
                            modified = true;
                        }

                        // Ten steps of progress make one pixel of offset, truncated: 9 gives 0 and
                        // 25 gives 2.
                        shadowSize = (int) (progress / 10.0f);

                        // The current shadow color is kept; only the offset changes.
                        applyShadow(shadowSize , shadowColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // setting up text size from user using seekbar
            textSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {

                    try {

                        if (fromEdit) {
                            modified = true;
                        }

                        // Two steps of progress per sp, truncated, starting at 10: progress 0
                        // gives 10 and progress 81 gives 50.
                        textSize = (int) (progress * 0.5f) + 10;

                        applyTextSize(textSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // The multicolor card forces random per-character coloring.
            multiColorCard.setOnClickListener(this::colorizeText);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the same random coloring as the text watcher's -1 branch. It also sets textColor to
     * -1, so later keystrokes keep rerolling colors until a color is picked from the bar.
     */
    private void colorizeText(View view) {
        try {

            if (fromEdit) {
                modified = true;
            }

            textColor = -1;
            colorList.clear(); // every time clear the array list
            SpannableStringBuilder builder = new SpannableStringBuilder();
            spannedText = new SpannableString(previewText.getText().toString());
            for (int i=0 ; i < previewText.getText().toString().length() ; i++){
                currentColor = randomColor();
                colorList.add(currentColor);
                spannedText.setSpan(new ForegroundColorSpan(currentColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannedText);
            }
            previewText.getPaint().setShader(null);
            previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
            previewText.invalidate();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Blank or whitespace-only text shows a notice and keeps the screen open. An unchanged edit
     * closes with no result set, which the caller receives as canceled. Anything else is sent back
     * through wrapPreviewText.
     */
    private void validateAndFinish(EditText editText, View v) {
        try {
            if (editText.getText().toString().trim().length() == 0) {
                Toast.makeText(getApplicationContext(), "Please enter some text", Toast.LENGTH_SHORT).show();
            }
            else if (fromEdit && !modified) {
                finish();
            }
            else {
                wrapPreviewText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. Each setProgress call can reach a listener that sets modified or changes
     * color state, so the multicolor spans are rebuilt after the color bar and modified is cleared
     * last.
     */
    private void restoreStickerProperties(EditText editText, DiscreteSeekBar shadowSizeSeekBar, DiscreteSeekBar textSizeSeekBar, ColorPickerSeekBar textColorSeekBar, ColorPickerSeekBar shadowColorSeekBar, ProgressBar progressBarForEditText, ProgressBar progressBarForTextView) {
        try {
            // Set here too: the size bar's listener does not fire when its progress stays at 0.
            textSize = properties.getTextSize();

            // Setting the text runs the text watcher. Unchanged text does not set modified, but
            // for a multicolor sticker the watcher makes random spans, which the block below
            // replaces with the saved colors.
            editText.setText(properties.getText());

            // Applying properties to textview from textstickerproperties
            previewText.setText(properties.getText());
            // This inverts the /10 in the shadow listener: a saved offset of 2 becomes progress
            // 20, which maps back to 2.
            shadowSizeSeekBar.setProgress((int) (properties.getShadowSize() * 10));
            // This inverts the size formula: a saved size of 50 becomes progress 80, which maps
            // back to (int)(40)+10 = 50.
            textSizeSeekBar.setProgress((int) ((properties.getTextSize() - 10) / 0.5f));
            textColorSeekBar.setProgress(properties.getTextColorProgress());
            // The saved font index must fall within fontFiles; otherwise the lookup throws and the
            // catch skips the rest of this restore, including the reset of modified.
            previewText.setTypeface(Typeface.createFromAsset( getAssets() , "fonts/" +  fontFiles[properties.getFontIndex()]));
            applyFont(properties.getFontIndex());
            textAlpha = properties.getTextAlpha();
            backgroundAlpha = properties.getBackgroundAlpha();
            // setting up progress for shadow progress
            shadowColorSeekBar.setProgress(properties.getShadowColorProgress());

            // Code to restore the color of individual characters
            if (properties.isMultiColor()) {
                colorList.clear();
                // The saved list replaces colorList and must hold at least one color per character
                // of the saved text, because entry i colors character i.
                colorList = properties.getCharColors();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                spannedText = new SpannableString(properties.getText());
                for (int i = 0; i < properties.getText().length(); i++) {
                    spannedText.setSpan(new ForegroundColorSpan(colorList.get(i)), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(spannedText);
                }
                previewText.getPaint().setShader(null);
                previewText.setText(spannedText, TextView.BufferType.SPANNABLE);
                previewText.invalidate();
            }



            previewText.setVisibility(View.VISIBLE);
            editTextLayout.setVisibility(View.VISIBLE);
            // The setProgress calls above reach the bars' listeners, which mark the text modified.
            modified = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // hide the progress bars
        new Handler().postDelayed(() -> hideProgressBars(progressBarForEditText , progressBarForTextView) , 400);
    }

    private void hideProgressBars(ProgressBar progressBarForEditText, ProgressBar progressBarForTextView) {
        try {
            // Both bars share one fade-out animation and are set to GONE at the same time.
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            progressBarForEditText.setAnimation(animation);
            progressBarForEditText.setVisibility(View.GONE);
            progressBarForTextView.setAnimation(animation);
            progressBarForTextView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening a tab makes its own frame non-clickable and the other two clickable, so tapping the
     * open tab again does nothing. It then tints that tab's icon and label as active and the rest
     * as disabled.
     */
    private void showColorPanel(TextView sizeTabLabel, TextView colorTabLabel, TextView fontTabLabel, View view) {
        try {
            fontFrame.setClickable(true);
            sizeFrame.setClickable(true);
            colorFrame.setClickable(false);

            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            sizeTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_color));
            colorTabLabel.setTextColor(getResources().getColor(R.color.ic_color_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            fontTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));

            colorPanel.bringToFront();
            // INVISIBLE keeps the panel in the layout, so it has a width and height for the reveal
            // to use while it is still hidden. The reveal starts 250 ms later.
            colorPanel.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(() -> revealColorPanel() , 250);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting these positions only has an effect through the bars' listeners, which turn them into
     * textSize 50 and shadowSize 0.
     */
    private static void setDefaultProgress(DiscreteSeekBar textSizeBar , DiscreteSeekBar shadowSizeBar) {
        textSizeBar.setProgress(81);
        shadowSizeBar.setProgress(9);
    }

    /**
     * Same steps as showColorPanel, with the font tab marked active and the font panel revealed.
     */
    private void showFontPanel(TextView sizeTabLabel, TextView colorTabLabel, TextView fontTabLabel, View view) {
        try {
            fontFrame.setClickable(false);
            sizeFrame.setClickable(true);
            colorFrame.setClickable(true);

            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            sizeTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            colorTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_font_color));
            fontTabLabel.setTextColor(getResources().getColor(R.color.ic_font_color));

            fontPanel.bringToFront();
            fontPanel.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(() -> revealFontPanel() , 250);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showColorPanel, with the size tab marked active and the size panel revealed.
     */
    private void showSizePanel(TextView sizeTabLabel, TextView colorTabLabel, TextView fontTabLabel, View view) {
        try {
            fontFrame.setClickable(true);
            sizeFrame.setClickable(false);
            colorFrame.setClickable(true);

            textSizeButton.setColorFilter(getResources().getColor(R.color.ic_color_color));
            sizeTabLabel.setTextColor(getResources().getColor(R.color.ic_color_color));
            colorButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            colorTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));
            fontButton.setColorFilter(getResources().getColor(R.color.ic_color_disable_color));
            fontTabLabel.setTextColor(getResources().getColor(R.color.ic_color_disable_color));

            textSizePanel.bringToFront();
            textSizePanel.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(() -> revealSizePanel() , 250);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the position as fontIndex for the result and loads the typeface from assets again on
     * every call. An out-of-range position is caught and logged; fontIndex is already updated by
     * then.
     */
    private void applyFont(int position) {
        try {

            fontIndex = position;

            currentTypeface = Typeface.createFromAsset(getAssets() , "fonts/" + fontFiles[position]);

            applyTypeface(currentTypeface);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The preview is switched to wrap its content, and the result is built 300 ms later.
     * finishWithResult reads the measured width and height, so the delay gives the new layout time
     * to be measured.
     */
    private void wrapPreviewText() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewText.setLayoutParams(layoutParams);
        new Handler().postDelayed(this::finishWithResult , 300);

    }

    /**
     * Returns a fully opaque color with each of red, green and blue chosen independently from 0 to
     * 255, using a new Random on each call.
     */
    private int randomColor()
    {
        Random rnd = new Random();
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    /**
     * Builds a new properties object, separate from the field holding the passed-in one, from the
     * current field values and the preview's measured size and shadow. It then sets the result to
     * OK and closes the screen.
     */
    private void finishWithResult() {
        try {
            Intent data = new Intent();
            TextStickerProperties properties = new TextStickerProperties();
            properties.setText(previewText.getText().toString());

            properties.setEdited(modified);

            properties.setTextColorProgress(textColorProgress);

            properties.setShadowColorProgress(shadowColorProgress);

            properties.setTextSize(textSize);
            properties.setShadowSize(shadowSize);

            properties.setWidth(previewText.getMeasuredWidth());
            properties.setHeight(previewText.getMeasuredHeight());

            properties.setShadowColor(shadowColor);
            // These are read back from the view, so they hold the 1.5 blur and the offset most
            // recently applied through setShadowLayer.
            properties.setShadowRadius(previewText.getShadowRadius());
            properties.setShadowDx(previewText.getShadowDx());
            properties.setShadowDy(previewText.getShadowDy());

            properties.setFontIndex(fontIndex);

            // In multicolor mode this is -1, and the character colors come from colorList below.
            properties.setCustomColor(textColor);

            if (spannedText != null) {
                properties.enableMultiColor();
                properties.setCharColors(colorList);
            }

            properties.setBackgroundAlpha(backgroundAlpha);

            properties.setTextAlpha(textAlpha);

            properties.setAlpha(previewText.getAlpha());

            data.putExtra("TextStickerProperties", properties);

            setResult(RESULT_OK , data);

            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Lollipop and later, the panel is revealed with a 150 ms circle grown from its left edge.
     * On older versions it is simply made visible.
     */
    private void revealColorPanel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // The reveal starts at the left edge, halfway down (centerY), and grows to
                // twice the width. For a 400 x 100 panel that is a circle at (0, 50)
                // growing to radius 800.
                int centerY = colorPanel.getHeight()/2;
                int endRadius = colorPanel.getWidth()*2;
                Animator animator = ViewAnimationUtils.createCircularReveal(colorPanel, 0,
                        centerY, 0, endRadius);
                animator.setDuration(150);
                colorPanel.setVisibility(View.VISIBLE);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The other panels are hidden only after the reveal
                        // ends, so the old panel stays visible behind the growing circle.
                        if (fontPanel.getVisibility() == View.VISIBLE) {
                            fontPanel.setVisibility(View.GONE);
                        }

                        if (textSizePanel.getVisibility() == View.VISIBLE) {
                            textSizePanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } catch (Exception e){
                e.printStackTrace();
            }

        } else {
            colorPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same reveal as revealColorPanel, applied to the font panel; the color and size panels are
     * hidden when the reveal ends.
     */
    private void revealFontPanel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                int centerY = fontPanel.getHeight()/2;
                int endRadius = fontPanel.getWidth()*2;
                Animator anim = ViewAnimationUtils.createCircularReveal(fontPanel, 0,
                        centerY, 0, endRadius);
                anim.setDuration(150);
                fontPanel.setVisibility(View.VISIBLE);
                anim.start();
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (colorPanel.getVisibility() == View.VISIBLE) {
                            colorPanel.setVisibility(View.GONE);
                        }

                        if (textSizePanel.getVisibility() == View.VISIBLE) {
                            textSizePanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } catch (Exception e){
                e.printStackTrace();
            }

        } else {
            fontPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same reveal as revealColorPanel, applied to the size panel; the color and font panels are
     * hidden when the reveal ends.
     */
    private void revealSizePanel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                int centerY = textSizePanel.getHeight()/2;
                int endRadius = textSizePanel.getWidth()*2;
                Animator anim = ViewAnimationUtils.createCircularReveal(textSizePanel, 0,
                        centerY, 0, endRadius);
                anim.setDuration(150);
                textSizePanel.setVisibility(View.VISIBLE);
                anim.start();
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (colorPanel.getVisibility() == View.VISIBLE) {
                            colorPanel.setVisibility(View.GONE);
                        }

                        if (fontPanel.getVisibility() == View.VISIBLE) {
                            fontPanel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } catch (Exception e){
                e.printStackTrace();
            }

        } else {
            textSizePanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses a fixed blur of 1.5 and the same offset for x and y, so the shadow moves diagonally
     * down and to the right. Calls made before the preview exists are ignored.
     */
    public void applyShadow(int offset, int color) {
        try {
            if (previewText != null) {
                previewText.setShadowLayer(1.5f, offset, offset, color);
                previewText.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls made before previewText is set are ignored; applyFont calls this during onCreate after
     * the view has been found.
     */
    public void applyTypeface(Typeface typeface) {
        try {
            if (previewText != null) {
                previewText.setTypeface(typeface);
                previewText.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The plain setTextSize call treats the value as sp.
     */
    public void applyTextSize(int textSize) {
        try {
            previewText.setTextSize(textSize);
            previewText.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row shows a sample label in its font, with a radio image marking the selected row.
     * Tapping a row updates the activity's font state directly.
     */
    public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        private Context context;

        private String [] fonts;

        /**
         * Starts at row 0, matching the applyFont(0) call for a new sticker.
         */
        private int selectedPosition = 0;

        FontAdapter(Context context, String[] fonts) {
            this.context = context;
            this.fonts = fonts;
        }

        /**
         * Updates both the selection and the activity's fontIndex, then rebinds every row so the
         * radio mark moves.
         */
        private void setSelected (int position , View v) {
                selectedPosition = position;
                if (fromEdit) {
                    modified = true;
                }
                fontIndex = position;
                applyFont(fontIndex);
                notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return fonts.length;
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return createFontItem(parent , viewType);
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            bindFontItem(holder , position);

        }

        /**
         * In edit mode the selection is taken from fontIndex on every bind. setSelected keeps
         * fontIndex in step, so the mark stays correct after taps.
         */
        public void bindFontItem (FontViewHolder holder , @SuppressLint("RecyclerView") final int position){
            try {
                holder.fontText.setText(previewTexts[position]);
                // The typeface is loaded from assets again each time a row is bound.
                holder.fontText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[position]));
                // The listener captures this row's position at bind time.
                holder.relativeLayout.setOnClickListener(v -> setSelected(position , v));

                if (fromEdit) {
                    selectedPosition = fontIndex;
                }

                if (selectedPosition == position) {
                    holder.fontImage.setImageResource(R.drawable.ic_radiobutton1);

                } else {
                    holder.fontImage.setImageResource(R.drawable.ic_radiobutton);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Inflated without attaching to the parent, since the RecyclerView attaches rows itself.
         */
        public  FontViewHolder createFontItem (ViewGroup parent , int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.font_item_layout, parent, false);
            return new FontViewHolder(v);
        }

        /**
         * Caches the row's touch area, sample label and radio image so binding does not look them
         * up again.
         */
        class FontViewHolder extends RecyclerView.ViewHolder{

            private ImageView fontImage;
            private TextView fontText;
            private View relativeLayout;

            FontViewHolder(View layout) {
                super(layout);
                relativeLayout = layout.findViewById(R.id.font_touch);
                fontText = layout.findViewById(R.id.tv_font);
                fontImage = layout.findViewById(R.id.font_seletd_img_view);
            }
        }
    }
}
