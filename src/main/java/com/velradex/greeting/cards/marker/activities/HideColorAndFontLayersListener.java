/*
 * Animator callback that runs when the circular reveal of the text-size panel ends. It sets the
 * color and font panels of the given MyTextActivity to GONE if they are visible, so only the newly
 * revealed panel stays shown. The other three callbacks do nothing.
 */
package com.velradex.greeting.cards.marker.activities;

import android.animation.Animator;
import android.view.View;

class HideColorAndFontLayersListener implements Animator.AnimatorListener {
   final MyTextActivity activity;

   HideColorAndFontLayersListener(MyTextActivity myTextActivity) {
      activity = myTextActivity;
   }


   public void onAnimationEnd(Animator animator) {

         if (activity.colorLayout.getVisibility() == View.VISIBLE) {
            activity.colorLayout.setVisibility(View.GONE);
         }

         if (activity.fontLayout.getVisibility() == View.VISIBLE) {
            activity.fontLayout.setVisibility(View.GONE);
         }

   }

   public void onAnimationCancel(Animator animator) {

   }

   public void onAnimationRepeat(Animator animator) {

   }

   public void onAnimationStart(Animator animator) {

   }
}
