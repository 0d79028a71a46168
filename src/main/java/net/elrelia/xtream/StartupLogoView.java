/*
 * Shows a startup splash: plain black for BLACK_MS, then one linear animator runs for
 * HOLD_MS+REVEAL_MS and, on each frame, sets a fade value plus the scale and stretch of a centred
 * logo over a radial glow, which onDraw paints. onSizeChanged must run before drawing, since it
 * sizes the gradient and the logo bounds. finishWith runs its callback at once if the animation
 * has already ended, or parks it until onAnimationEnd runs it. Attaching starts the animator;
 * detaching drops any parked callback and stops it.
 */
package net.elrelia.xtream;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class StartupLogoView extends View{
	private static final long BLACK_MS=250L;
	private static final long HOLD_MS=1350L;
	private static final long REVEAL_MS=600L;
	private final Drawable logo;
	private final Paint glowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private ValueAnimator animator;
	private float progress;
	private float logoScale=.22f;
	private float logoStretch;
	private boolean revealed;
	private Runnable pendingAction;

	StartupLogoView(Context c){
		super(c);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		logo=c.getDrawable(R.drawable.loomi_logo).mutate();
	}
	void finishWith(Runnable next){
		// Only the most recent callback is kept; an earlier pending one is replaced and never
		// runs.
		if(revealed)next.run();else pendingAction=next;
	}
	@Override protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		animator=ValueAnimator.ofFloat(0,1);
		animator.setStartDelay(BLACK_MS);
		animator.setDuration(HOLD_MS+REVEAL_MS);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(a->{
			// Turns the 0..1 fraction back into milliseconds after the start delay, from 0 to
			// 1950.
			float t=(float)a.getAnimatedValue()*(HOLD_MS+REVEAL_MS);
			// The fade completes at 260 ms and the spring at 1000 ms; after that, scale is exactly
			// 1 and stretch is 0.
			float opening=Math.min(1f,t/260f);
			float spring=Math.min(1f,t/1000f);
			// damped spring: the logo overshoots and settles at full size
			float envelope=(float)Math.exp(-3.5f*spring*1.2f);
			// At t=0 the envelope is 1 and the cosine is 1, so the scale is 1-.78=.22, the field's
			// starting value, and the stretch is 0.
			logoScale=spring>=1f?1f:1f-.78f*envelope*(float)Math.cos(14f*spring*1.2f);
			logoStretch=spring>=1f?0f:.06f*envelope*(float)Math.sin(14f*spring*1.2f);
			// Smoothstep easing: an opening of 0.5 gives .25*(3-1)=.5.
			progress=opening*opening*(3f-2f*opening);
			invalidate();
		});
		animator.addListener(new AnimatorListenerAdapter(){@Override public void onAnimationEnd(Animator a){
			revealed=true;
			Runnable next=pendingAction;
			// Cleared before the run so the callback fires only once.
			pendingAction=null;
			if(next!=null)next.run();
		}});
		animator.start();
	}
	@Override protected void onSizeChanged(int w,int h,int ow,int oh){
		glowPaint.setShader(new RadialGradient(w/2f,h/2f,w*.48f,
			new int[]{0xFF101F17,0xFF07100B,0xFF000000},new float[]{0,.55f,1},Shader.TileMode.CLAMP));
		int width=Math.round(w*.245f);
		int height=Math.round(width*397f/1127f);
		logo.setBounds((w-width)/2,(h-height)/2,(w+width)/2,(h+height)/2);
	}
	@Override protected void onDraw(Canvas c){
		c.drawColor(Color.BLACK);
		// Before the start delay ends, progress is 0, so only black is drawn.
		if(progress==0f)return;
		float w=getWidth(),h=getHeight();
		glowPaint.setAlpha(Math.round(progress*255));
		c.drawRect(0,0,w,h,glowPaint);
		c.save();
		// Stretch widens x and narrows y by the same factor, about the view centre.
		c.scale(logoScale*(1f+logoStretch),logoScale*(1f-logoStretch),w/2f,h/2f);
		logo.setAlpha(Math.round(progress*255));
		logo.draw(c);
		c.restore();
	}
	@Override protected void onDetachedFromWindow(){
		pendingAction=null;
		if(animator!=null){
			// Listeners go first because cancel() also fires onAnimationEnd, which would otherwise
			// set revealed.
			animator.removeAllListeners();
			animator.cancel();
			animator.removeAllUpdateListeners();
		}
		super.onDetachedFromWindow();
	}
}
