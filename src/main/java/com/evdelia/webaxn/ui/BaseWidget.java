/*
 * Abstract base for the widgets drawn on a page. It holds each widget's colours, size, padding,
 * style holder and cached background. Static helpers pick typefaces, apply pressed tints and play
 * fade and rotation animations. buildBackground makes a pressed-state background from a
 * component's drawable resource, its raw image bytes or its colour, always using backgroundColor
 * as the pressed layer. The shared touchHandler paints backgroundColor on touch-down and puts back
 * the component's own background on release or cancel, so backgroundColor must be set before
 * either is used.
 */
package com.evdelia.webaxn.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.evdelia.webaxn.utils.MiscUtils;

import unnamed.AnimationSpec;
import unnamed.AppConfig;
import unnamed.BitmapCache;
import unnamed.Component;
import unnamed.DisplayMetricsHelper;
import unnamed.LayoutEvent;
import unnamed.Padding;
import unnamed.ProjectLoader;
import unnamed.WidgetCell;
import unnamed.WidgetStyle;

public abstract class BaseWidget 
{
	/**
	 * Alpha that applyTint restores when a touch ends on a component that fades on press instead
	 * of tinting.
	 */
	public static float defaultAlpha = 1f;
	protected ViewGroup container;
	private ProjectLoader loader ;
	protected int fillColor;
	protected int foregroundColor;
	/**
	 * Static, so the most recently constructed widget sets it for every instance.
	 */
	public static int maxIconSize;
	/**
	 * Static and rewritten by every constructor; both always end up 0 because the density is
	 * multiplied by zero.
	 */
	public static int paddingPx,offsetPx;

	/**
	 * Background put back by touchHandler when the touched component has no background colour of
	 * its own; setDefaultColor stores a grayscale form of the given colour.
	 */
	public int defaultColor;
	/**
	 * Pressed colour: the mask layer of every drawable built by buildBackground and the colour
	 * touchHandler paints on touch-down.
	 */
	public int backgroundColor;
	/**
	 * Set to 76 in the static block below.
	 */
	public static int typeCodeA;
	/**
	 * Set to 77 in the static block below.
	 */
	public static int typeCodeB;
	
	protected int width, height;	

	protected PageRenderer.StyleHolder styleHolder;
	/**
	 * Reused by touchHandler on release; when it is null and the component has a shape,
	 * touchHandler builds a shape from the original colour and stores it here.
	 */
	protected Drawable cachedBackground=null;
	protected Padding textPadding=null;
	
	/**
	 * Vertical position of the last touch-down, written only by touchHandler.
	 */
	public float touchY=0;
    public boolean rightToLeft=MiscUtils.isRightToLeft();
	public boolean selected=false;
	public ColorStateList tintList	;
	protected MiscUtils.PageListener pageListener;
	public Context context;
    public BaseWidget parent;
    public int gridIndex;
    
	static
	{
		typeCodeA=76;
		typeCodeB=77;
	}
    /**
     * 40 dp becomes pixels here, for example a density of 2.0 gives maxIconSize 80; with a density
     * of 0 the previous value is kept.
     */
    public BaseWidget(Context context) 
    {
    	this.context = context;
    	float deviceDensity = DisplayMetricsHelper.getInstance(context).getDisplayInfo().getDensity();
    	if(deviceDensity!=0.0)
    	{
    		maxIconSize = (int)(40.0f * deviceDensity);
    	}

	    paddingPx = Math.round(deviceDensity*0.0f);
	    offsetPx = Math.round(deviceDensity*0.0f);
        defaultColor=Color.TRANSPARENT;
	}
    
    public abstract Component getTagData();
    public abstract void bindData(Component p);
    public void onEvent(WidgetCell container, LayoutContext lctx) {}
    public void destroy() {}
    public void onEvent(LayoutEvent event, LayoutContext lctx) {}
    public void applyLayoutParams(AbsoluteLayout.LayoutParams params) {}
	public void updateLayoutParams(AbsoluteLayout.LayoutParams params) {}
    public void build() {}
    public void refresh() {}
    public void invalidateView() {}
	public void reset() {}
    public void onStart() {}
    public boolean isEnabled() { return true; }
   
    /**
     * Keeps 1, 2 and 3 and turns any other value into 0, so 5 becomes 0 and the result stays in
     * the 0 to 3 range that getTypefaceStyle maps to distinct faces.
     */
    public static int normalizeStyle(int s)
	{
		switch (s) 
		{
			case 1:
				s = 1;
				break;
			case 2:
				s = 2;
				break;
			case 3:
				s = 3;
				break;
			default:
				s = 0;
				break;
		}
		return s;
	}

	/**
	 * Maps 0 to normal, 1 to bold, 2 to italic and 3 to bold italic on the default family; any
	 * other value falls back to normal.
	 */
	public static Typeface getTypefaceStyle(int itemFontStyle)
	{
		Typeface type;
		switch (itemFontStyle) 
		{
		case 0:
			type = Typeface.defaultFromStyle(Typeface.NORMAL);
			break;
		case 1:
			type = Typeface.defaultFromStyle(Typeface.BOLD);
			break;
		case 2:
			type = Typeface.defaultFromStyle(Typeface.ITALIC);
			break;
		case 3:
			type = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
			break;

		default:
			type = Typeface.defaultFromStyle(Typeface.NORMAL);
			break;
		}
		return type;
	}

	/**
	 * Nothing happens unless pressedTint is non-empty. With alphaOnPress the view switches between
	 * pressedAlpha and defaultAlpha; otherwise the parsed pressedTint becomes the background tint
	 * on touch and the given tintList is restored on release. Returns true only when a tint was
	 * parsed and applied on touch.
	 */
	public static boolean applyTint(View view,Component item, ColorStateList tintList,boolean onTouch)
	{
		boolean applied = false;
		if(!TextUtils.isEmpty(item.pressedTint))
		{
			if(item.alphaOnPress)
			{
				if(onTouch)
				{
					view.setAlpha(item.pressedAlpha);
				}
				else
				{
					view.setAlpha(defaultAlpha);
				}
			}
			else
			{
				if(onTouch)
				{
					try
					{
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// read, which the catch turns into a no-op.
						view.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(item.pressedTint)));
						applied = true;
					}
					catch (IllegalArgumentException e)
					{
						// an unparsable colour leaves the tint unchanged
					}
				}
				else
				{
					view.setBackgroundTintList(tintList);
				}
			}
		}
		return applied;
	}

	/**
	 * Type 7 shows the start alpha at once and switches to the end alpha once the duration has
	 * passed; types 5 and 6 rotate clockwise and counter-clockwise. Any other type does nothing,
	 * and the animation itself must not be null.
	 */
	public static void applyAnimation(AnimationSpec animation, View view)
	{
		if(view == null) { return; }
		if(animation.getType() == 7L)
		{
			view.setAlpha(animation.getStartAlpha());
			setAlphaDelayed(view, animation.getEndAlpha(), animation.getDuration());
		}

		else if((animation.getType() == 5L))
		{
			startRotation(view, animation.getDuration(), true, animation.getFromDegrees(), animation.getToDegrees());
		}
		else if((animation.getType() == 6L))
		{
			startRotation(view, animation.getDuration(), false, animation.getFromDegrees(), animation.getToDegrees());
		}

	}

	/**
	 * Posts one alpha change to run after delay milliseconds, so the view jumps to the new alpha
	 * rather than fading gradually.
	 */
	public static void setAlphaDelayed(final View view, final float alpha, long delay)
	{
		view.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				view.setAlpha(alpha);
			}
		},delay);
	}

	/**
	 * Rotates about the view's centre at a constant speed. When both angles are 0 it makes one
	 * full turn, 0 to 360 clockwise or 360 to 0 counter-clockwise; any other pair is used exactly
	 * as given, whatever isClockWise says.
	 */
	public static void startRotation(View view, long durationMillies, boolean isClockWise, float animatorFrom, float animatorTo)
	{
		if(view == null) { return; }
			Animation a;
			if(isClockWise)
			{
				if(animatorFrom==0 && animatorTo==0)
					a = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				else
					a = new RotateAnimation(animatorFrom, animatorTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			else
			{
				if(animatorFrom==0 && animatorTo==0)
					a = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				else
					a = new RotateAnimation(animatorFrom, animatorTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			}
			a.setRepeatCount(0);
			a.setDuration(durationMillies);
			// Keeps the view at its final angle once the single run ends.
			a.setFillAfter(true);
			a.setInterpolator(new LinearInterpolator());
			view.startAnimation(a);
	}

	/**
	 * For example 0x00FF0000 becomes 0xFFFF0000, while 0 stays fully transparent because only
	 * non-zero colours are forced opaque.
	 */
	public static int fixAlpha(int colorCode)
	{
		int alphaValue = Color.alpha(colorCode);
		// a non-zero colour without alpha is treated as opaque
		if(colorCode!=0 && alphaValue ==0)
			alphaValue = 255;
		return Color.argb(alphaValue, Color.red(colorCode), Color.green(colorCode), Color.blue(colorCode));
	}
	
	/**
	 * Returns null here; widgets that own an image view override it.
	 */
	public ImageView getImageView()
	{
		return null;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public void setStyleHolder(PageRenderer.StyleHolder styleHolder) {
		this.styleHolder = styleHolder;
	}

	public void setTextPadding(Padding textPadding) {
		this.textPadding = textPadding;
	}

	/**
	 * Does nothing here, unlike setTextPadding, which stores its value.
	 */
	public void setPadding(Padding padding) {}

	/** Shows a widget's click or selection text as a short message. */
	public void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The background is replaced only when the style carries a colour, but the elevation is
	 * applied every time.
	 */
	public void applyStyle(WidgetStyle style, View view) {
		if (style.hasBackgroundColor()) {
			view.setBackgroundColor(style.getBackgroundColor());
		}
		ViewCompat.setElevation(view, style.getElevation());
	}

	public ProjectLoader getLoader() {
		return loader;
	}
	
	/**
	 * Returns null here; widgets that own a view override it.
	 */
	public View getView()
	{
		return null;
	}

	public int getWidth() {
		return this.width;
	}
	public int getHeight() {
		return this.height;
	}

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public void setPageListener(MiscUtils.PageListener pageListener) {
		this.pageListener = pageListener;
	}
	public void setDefaultColor(int color)
	{
		defaultColor = MiscUtils.toGrayScale(color);
	}
	
	/**
	 * Scales with filtering off, and only when autoScale is set and the target is smaller than
	 * the bitmap in width or height. For example a 200x100 bitmap asked for 150x0 scales to
	 * 150x100 (a zero side keeps the bitmap's own); asked for 300x0 it is kept unchanged. A scaled nine-patch loses its stretch regions and becomes a
	 * plain bitmap.
	 */
	public Drawable bitmapToDrawable(Bitmap bitmap, int width, int height, boolean autoScale) 
	{

        Drawable drawable;

		// A bitmap without nine-patch chunk data takes the plain branch below.
		if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) 
		{
			if (autoScale && ((width > 0 && width < bitmap.getWidth())|| (height > 0 && height < bitmap.getHeight()))) 
			{
				Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, width > 0 ? width : bitmap.getWidth(), height > 0 ? height : bitmap.getHeight(), false);
				drawable = new BitmapDrawable(scaleBitmap);
			}
			else
			{
				// The empty Rect gives the nine-patch no padding of its own.
				drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
			}
		} else {
			if (autoScale && ((width > 0 && width < bitmap.getWidth())|| (height > 0 && height < bitmap.getHeight())))
			{
				Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, width > 0 ? width : bitmap.getWidth(), height > 0 ? height : bitmap.getHeight(), false);

				drawable = new BitmapDrawable(scaleBitmap);
			}
			else
			{
				drawable = new BitmapDrawable(bitmap);
			}
		}
		return drawable;
	}

	/**
	 * The loader is built only when launchMode is non-zero; otherwise it stays null and getLoader
	 * returns null.
	 */
	public void initLoader(String projectFolder) {
		if (AppConfig.launchMode != 0)
		{
			this.loader = new ProjectLoader();
			this.loader.load(projectFolder);
		}
	}

	/**
	 * Tries three sources in order, a named drawable resource, then imageData, then bgColor, and
	 * the first that succeeds wins. An error in an image source, out-of-memory included, is
	 * printed and the next source is tried. Returns null when no source applies.
	 */
	public Drawable buildBackground(Component item, int widgetWidth,	int widgetHeight, boolean isAutoScale)
	{
		Drawable drawable = null;
		boolean drawableAvailable = false;

		if(!TextUtils.isEmpty(item.drawableName))//drawable resource
		{

			// getIdentifier returns 0 when the package has no drawable of that name, so the
			// resource branch is skipped.
			int drawableResourceId = context.getResources().getIdentifier(item.drawableName,"drawable", context.getPackageName());

			if (drawableResourceId > 0)
			{

				try {
				// Decoding happens only on a cache miss, and the result is cached under the
				// drawable name so later widgets reuse the same bitmap.
				Bitmap iconBitmap = BitmapCache.getInstance(context).get(item.drawableName);
				if (iconBitmap == null) {
					iconBitmap = BitmapFactory.decodeResource(context.getResources(), drawableResourceId);
					if (iconBitmap != null) {
						BitmapCache.getInstance(context).put(item.drawableName, iconBitmap);
					}
				}

				Drawable colorMaskDrawable;
				if (item.shape != null)
				{
					colorMaskDrawable = MiscUtils.createShapeDrawable(item.shape, backgroundColor);
				} else {
					colorMaskDrawable = new ColorDrawable(backgroundColor);
				}

				// A resource that fails to decode leaves iconBitmap null, so bitmapToDrawable
				// throws; the catch then lets the imageData path run.
				drawable = MiscUtils.createStateDrawable(context, bitmapToDrawable(iconBitmap, widgetWidth, widgetHeight, isAutoScale), colorMaskDrawable);


					if (!TextUtils.isEmpty(item.mask))
					{
						// The masked drawable replaces the state drawable only when applyMask
						// returns one.
						Drawable maskBackgroundDrwable = MiscUtils.applyMask(context, item.drawableName, item.mask, drawable);
						if (maskBackgroundDrwable != null) {
							drawable = maskBackgroundDrwable;
						}
					}
					drawableAvailable = true;
				} catch (OutOfMemoryError | Exception e) {
					e.printStackTrace();
				}
			}
		}



		// The same decode, cache and mask steps as above, but the cache key is imageKey and the
		// bitmap comes from the component's own bytes.
		if (!drawableAvailable && (item.imageData != null) && drawable == null )
	   {// for image resource
			try {
			Bitmap iconBitmap = BitmapCache.getInstance(context).get(item.imageKey);
			if (iconBitmap == null) {
				iconBitmap = BitmapFactory.decodeByteArray(item.imageData, 0, item.imageData.length);
				if (iconBitmap != null) {
					BitmapCache.getInstance(context).put(item.imageKey, iconBitmap);
				}
			}

			Drawable colorMaskDrawable;
			if (item.shape != null)
			{
				colorMaskDrawable = MiscUtils.createShapeDrawable(item.shape, backgroundColor);
			} else {
				colorMaskDrawable = new ColorDrawable(backgroundColor);
			}

			drawable = MiscUtils.createStateDrawable(context, bitmapToDrawable(iconBitmap, widgetWidth, widgetHeight, isAutoScale), colorMaskDrawable);


				if (!TextUtils.isEmpty(item.mask))
				{
					Drawable maskBackgroundDrwable = MiscUtils.applyMask(context, item.imageKey, item.mask, drawable);
					if (maskBackgroundDrwable != null) {
						drawable = maskBackgroundDrwable;
					}
				}
				drawableAvailable = true;
			} catch (OutOfMemoryError | Exception e) {
				e.printStackTrace();
			}

		}

		// Colour fallback, reached only when neither image source produced a drawable.
		if((!drawableAvailable) && item.bgColor.isSet()) //color
		{
			if(item.shape!=null)
			{
				Drawable tintDrwable;
				Drawable tintMaskDrawable;
				if(item.stroke!=null) //with stroke
				{
					// The stroke width is cut down to whole pixels, and the pressed mask gets the
					// same stroke so the outline stays the same size while pressed.
					tintDrwable = MiscUtils.createStrokedShapeDrawable(item.shape, item.bgColor.getValue(), (int) item.stroke.getWidth());

					tintMaskDrawable = MiscUtils.createStrokedShapeDrawable(item.shape, backgroundColor, (int) item.stroke.getWidth());
				}
				else
				{
					tintDrwable = MiscUtils.createShapeDrawable(item.shape, item.bgColor.getValue());
					tintMaskDrawable = MiscUtils.createShapeDrawable(item.shape, backgroundColor);
				}

				drawable =  MiscUtils.createStateDrawable(context, tintDrwable, tintMaskDrawable);

				if (!TextUtils.isEmpty(item.mask))
				{
					Drawable maskBackgroundDrwable = MiscUtils.applyMask(context, null, item.mask, drawable);
					if (maskBackgroundDrwable != null) {
						drawable = maskBackgroundDrwable;
					}
				}

			}
			else
			{
				// fixAlpha makes an alpha-less colour opaque, for example 0x00336699 is drawn as
				// 0xFF336699.
				drawable = MiscUtils.createStateDrawable(context, new ColorDrawable(BaseWidget.fixAlpha(item.bgColor.getValue())), new ColorDrawable(backgroundColor));
				if (!TextUtils.isEmpty(item.mask))
				{
					Drawable maskBackgroundDrwable = MiscUtils.applyMask(context, null, item.mask, drawable);
					if (maskBackgroundDrwable != null) {
						drawable = maskBackgroundDrwable;
					}
				}
			}
		}
		return drawable;
	}


	  /**
	   * Shared listener that reads its Component from the view's tag. It always returns false, so
	   * the event is never consumed and click handling still runs.
	   */
	  public View.OnTouchListener touchHandler = new View.OnTouchListener() 
	    {
		   @Override
		   public boolean onTouch(View view, MotionEvent event) 
		   {
			    int action = event.getAction();
			    // The colour to put back: the component's bgColor, made opaque by fixAlpha, or
			    // defaultColor when the tag is null or has no colour.
			    int origColor = defaultColor;

				final Component item = (Component)view.getTag();
			    
			    if(item!=null && item.bgColor.isSet())
		  		{
			    	origColor = fixAlpha(item.bgColor.getValue());
		  		}
		  	
			    if (event.getAction() == MotionEvent.ACTION_DOWN) 
			    {
			    // types 22, 2 and 27 highlight every cell bound to the touched component
				touchY = event.getY();
		  		// Every matching cell's widget is cast to TextImageView, so each must hold one. A
		  		// component of these types with no children takes the single-view branch at the
		  		// end.
		  		if(item!=null && (item.type ==22 || item.type == 2|| item.type == 27) && item.children.size()>0)
		  		{
		  			View v;
					for(int i=0;i<item.children.size();i++){
						WidgetCell c=item.children.elementAt(i);
		  					if(c.component.equals(item))
		  					{	
		  						v = ((TextImageView)c.widget).getView();
		  						if(item.shape!=null)
		  						{
		  							v.setBackgroundDrawable(MiscUtils.createShapeDrawable(item.shape, backgroundColor));
		  						}
		  						else
		  						{
		  							v.setBackgroundColor(backgroundColor);
		  						}
		  					}
		  			}		  					
		  		}
		  		else if(item!=null && item.type ==1 && (TextUtils.isEmpty(item.label)) && item.ownerWidget!=null && item.ownerWidget instanceof ButtonWidget)
		  		{//button should behave as expected onclick 
		  			if(item.shape!=null)
	  				{
		  				view = (View)view.getParent();
		  				view.setBackgroundDrawable(MiscUtils.createShapeDrawable(item.shape, backgroundColor));
	  				}
	  				else
	  				{
	  					view = (View)view.getParent();
	  					view.setBackgroundColor(backgroundColor);
	  				}		  				
		  		}
		  		else
		  		{
		  			// A null tag also lands here and gets the plain pressed colour.
		  			if(item!=null && item.shape!=null)
	  				{
		  				view.setBackgroundDrawable(MiscUtils.createShapeDrawable(item.shape, backgroundColor));
	  				}
		  			else
	  				{
		  				view.setBackgroundColor(backgroundColor);
	  				}		  			
		  		}		  		    		
			    }
			    else if (action == MotionEvent.ACTION_UP ) 
				{
						// restore the background of each matching cell
						if(item!=null && (item.type ==22 || item.type == 2|| item.type == 27) && item.children.size()>0)
						{
							// Release on grouped types: cells with a cached shape get a new shape
							// in the original colour, which is cached again; a cached drawable
							// without a shape is reused; without a cache, transparent clears the
							// background and any other colour is painted.
							View v;
							for(int i=0;i<item.children.size();i++){
								WidgetCell c=item.children.elementAt(i);
								if (c.component.equals(item)) {
									v = ((TextImageView) c.widget).getView();
									TextImageView tiv = (TextImageView) c.widget;
									Drawable drawable = tiv.cachedBackground;

									if(drawable != null) {
										try {
											if (item.shape != null) {
												drawable = MiscUtils.createShapeDrawable(item.shape, origColor);
												tiv.cachedBackground = drawable;
											}
											v.setBackgroundDrawable(drawable);
										} catch (OutOfMemoryError | Exception e) {
											e.printStackTrace();
										}
									} else if (origColor == Color.TRANSPARENT) {
										v.setBackgroundDrawable(null);
									} else {
										v.setBackgroundColor(origColor);
									}
								}
							}
						}else{
							// use drawable as it is
							Drawable drawable = cachedBackground;
							// Other types reuse this widget's cached background first, so an image
							// background from buildBackground comes back unchanged.
							if(drawable!=null)
							{
								view.setBackgroundDrawable(drawable);
							} else {
								try {
									if (item != null && item.shape != null) {
										cachedBackground = MiscUtils.createShapeDrawable(item.shape, origColor);
										view.setBackgroundDrawable(cachedBackground);
									} else if (origColor == Color.TRANSPARENT) {
										view.setBackgroundDrawable(null);
									} else {
										view.setBackgroundColor(origColor);
									}
								} catch (OutOfMemoryError | Exception e) {
									e.printStackTrace();
								}
							}
						}			    	

						// After release, the parent of a label-less type-1 view is cleared to
						// transparent, whatever widget owns the component.
						if(item!=null && item.type ==1 && (TextUtils.isEmpty(item.label)))
			    		{ 
			    			view = (View)view.getParent();
			    			view.setBackgroundColor(Color.TRANSPARENT);
			    		}			    	
			    }
			    else if (action == MotionEvent.ACTION_CANCEL)
				{
						// restore the background of each matching cell
						if(item!=null && (item.type ==22 || item.type == 2|| item.type == 27) && item.children.size()>0)
						{
							// Cancel restores backgrounds exactly as release does, so an aborted
							// gesture does not leave the pressed colour showing.
							View v;
							for (int i = 0; i < item.children.size(); i++) {
								WidgetCell c = item.children.elementAt(i);
								if (c.component.equals(item)) {
									v = ((TextImageView) c.widget).getView();
									TextImageView tiv = (TextImageView) c.widget;
									Drawable drawable = tiv.cachedBackground;

									if(drawable != null) {
										try {
											if (item.shape != null) {
												drawable = MiscUtils.createShapeDrawable(item.shape, origColor);
												tiv.cachedBackground = drawable;
											}
											v.setBackgroundDrawable(drawable);
										} catch (OutOfMemoryError | Exception e) {
											e.printStackTrace();
										}
									} else if (origColor == Color.TRANSPARENT) {
										v.setBackgroundDrawable(null);
									} else {
										v.setBackgroundColor(origColor);
									}
								}
							}
						}
						else{
							// use drawable as it is
							Drawable drawable = cachedBackground;
							if(drawable!=null)
							{
								view.setBackgroundDrawable(drawable);
							} else {
								try {
									if (item != null && item.shape != null) {
										cachedBackground = MiscUtils.createShapeDrawable(item.shape, origColor);
										view.setBackgroundDrawable(cachedBackground);
									} else if (origColor == Color.TRANSPARENT) {
										view.setBackgroundDrawable(null);
									} else {
										view.setBackgroundColor(origColor);
									}
								} catch (OutOfMemoryError | Exception e) {
									e.printStackTrace();
								}
							}
						}

						// Clears the parent highlight that touch-down may have set on a label-less
						// type-1 button.
						if(item!=null && item.type ==1 && (TextUtils.isEmpty(item.label)))
			    		{
			    			view=(View)view.getParent();
			    			view.setBackgroundColor(Color.TRANSPARENT);
				    	}	    	
			    }
			    // Returning false leaves the touch for other listeners and the view's own click
			    // handling.
			    return false;
		   }
		   
	   };
	
}
