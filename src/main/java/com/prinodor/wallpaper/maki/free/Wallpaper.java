/*
 * Runs an animated weather live wallpaper: each engine paints a vertical gradient, a foreground,
 * an optional layer behind it, a character image aligned to the foreground's lower right, falling
 * particles and, after two hours, a centred overlay. A background Draw thread calls drawFrame
 * about every 30 ms while visible. On that thread only, drawBackground fetches the weather over
 * HTTP when the check time has passed or Weather.updated is set, maps the icon name to a code and
 * rebuilds the art through setMakiBitmap. Location settings move from SharedPreferences into
 * Weather's static fields, which updateWeather reads. One lock keeps frame drawing and resource
 * release apart.
 */
package com.prinodor.wallpaper.maki.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Wallpaper extends WallpaperService {
	
	Display display;
    /**
     * Built while the service is constructed, so it posts to that thread's looper; getHandler
     * hands it out.
     */
    private final Handler mHandler = new Handler();
    
    boolean checksBattery = false;
    boolean checksSignal = false;
    /** enables touch events on the engine */
    boolean usesTouch = true;
    
    float density = 1;

    public Handler getHandler() {
        return mHandler;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Read once per service start; the engines never read the display or density themselves.
        display = ((WindowManager) getSystemService(WINDOW_SERVICE))
    		.getDefaultDisplay();
        
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        density = metrics.density;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        // Each call makes a separate engine with its own draw thread, preference listener and
        // bitmaps.
        return new WallpaperEngine();
    }
    
    /**
     * Owns all drawing state for one wallpaper instance; the main thread delivers lifecycle,
     * offset and touch callbacks while the Draw thread draws frames and fetches weather, so most
     * fields are touched from both threads.
     */
    public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    	/**
    	 * Shared by every bitmap and text draw; set up in the constructor.
    	 */
    	private final Paint mPaint = new Paint();
        
        private float mCenterX;
        private float mCenterY;

        private float mOffset;
        /**
         * -1 in both coordinates means no current touch point.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;
        private long mStartTime;
        private boolean mVisible;
        /**
         * Written by onDestroy on the main thread and read by the Draw loop, so the write must be
         * visible across threads.
         */
        private volatile boolean mDestroyed;
        
        /**
         * Used to decode art in setMakiBitmap; cleanUpResources nulls it and onSurfaceCreated
         * restores it.
         */
        Resources res;
        /**
         * Rebuilt by setMakiBitmap on each fetch; preforeground, particle and particle2 stay null
         * unless the chosen weather uses them.
         */
        Bitmap maki;
        Bitmap overlay;
        Bitmap foreground;
        Bitmap particle;
        Bitmap particle2;
        Bitmap preforeground;
        GradientDrawable gradient;
        
        /**
         * Speeds are pixels per millisecond, because Particle.update multiplies them by elapsed
         * ms; over a 30 ms frame rain falls 25.5 px and moves 0.3 px left, since update subtracts
         * the x amount.
         */
        float rainSpeedX = 0.01f;
        float rainSpeedY = 0.85f;
        
        float snowSpeedX = -0.01f;
        float snowSpeedY = 0.4f;
        
        float thunderStormSpeedX = 0.04f;
        float thunderStormSpeedY = 1;
        
        float particleSpeedX = rainSpeedX;
        float particleSpeedY = rainSpeedY;
        
        /**
         * One generator supplies every particle position, lifetime, fade speed and the sleet coin
         * flip.
         */
        Random r = new Random();
        
        /**
         * Chance of rain
         */
        public static final int CHANCE_OF_RAIN = 1;
        /**
         * Codes 1 to 14 are what getWeatherType returns and setMakiBitmap switches on;
         * UNKNOWN_WEATHER takes the switch's default art and adds the text prompt in
         * drawBackground.
         */
        public static final int CHANCE_OF_THUNDERSTORM = 2;
        /**
         * Cloudy
         */
        public static final int CLOUDY = 3;
        /**
         * Mist or Fog
         */
        public static final int FOG = 4;
        /**
         * Haze or Dust
         */
        public static final int HAZEDUST = 5;
        /**
        * Icy
        */
        public static final int ICY = 6;
        /**
        * Partly Cloudy
        */
        public static final int PARTLY_CLOUDY = 7;
        /**
        * Rain
        */
        public static final int RAIN = 8;
        /**
        * Sleet
        */
        public static final int SLEET = 9;
        /**
        * Snow
        */
        public static final int SNOW = 10;
        /**
        * Storm
        */
        public static final int STORM = 11;
        /**
        * Thunderstorm
        */
        public static final int THUNDERSTORM = 12;
        /**
        * Sunny or Mostly Sunny
        */
        public static final int SUNNY = 13;
        /**
        * Chance of Snow
        */
        public static final int CHANCE_OF_SNOW = 14;
        public static final int UNKNOWN_WEATHER = -1;
        
        /**
         * Gradient stops, top then bottom, filled by each setMakiBitmap case before the gradient
         * is built.
         */
        int colors[] = new int[2];
        
        SharedPreferences preferences;
        
        int currentWeather = SUNNY;
        
        Typeface typeFace;
        
        public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
        
        WallpaperEngine()
        {
            // Paint used for the bitmaps and the text.
            final Paint paint = mPaint;
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff000000);
            
            res = getResources();
                    
            mStartTime = SystemClock.elapsedRealtime();
            
            // Decoded once per engine; cleanUpResources does not recycle it, so it outlives
            // surface changes.
            overlay = BitmapFactory.decodeResource(res, R.drawable.overlay);
            
            try
            {
            	// If the asset can't be loaded the exception is swallowed and the paint keeps its
            	// default typeface.
            	typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
            	mPaint.setTypeface(typeFace);
            }
            catch(Exception e) { }

            preferences = getSharedPreferences("wallpapersettings", MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(this);
            // Copies the saved location into Weather and sets Weather.updated, so the draw
            // thread's first frame fetches instead of waiting a whole check period.
            this.onSharedPreferenceChanged(preferences, null);
            mPaint.setFakeBoldText(false);
            mPaint.setStrokeWidth(0);

            mPaint.setTextSize(16);
            
    		// Field initialisers run before this body, so draw already exists; it draws nothing
    		// until onVisibilityChanged sets mVisible.
    		draw.start();
        }
        
        Draw draw = new Draw();

        /**
         * Redraws at most about every 30 ms, but only while the wallpaper is visible; the loop
         * ends once the engine is destroyed, and interrupts are ignored.
         */
        public class Draw extends Thread
        {
        	public void run()
        	{
        		while(!mDestroyed)
        		{
					try
					{
						Thread.sleep(30);
					}
					catch (InterruptedException e)
					{
						
					}
        			
        			// A call from this thread is the only kind for which drawBackground will fetch
        			// weather, as it is not the main looper.
        			if(mVisible)
        				WallpaperEngine.this.drawFrame();
        		}
        	}
        }
        
        /**
         * Chooses whether setMakiBitmap scales the art from the screen's width or height.
         */
        boolean isLandscape = false;
                
        float textWidth = 0;
        float textHeight = 0;
        
        /**
         * 100,000,000 ms is about 27.8 hours between timed fetches; other fetches come from
         * Weather.updated or from onSurfaceChanged zeroing nextWeatherCheck.
         */
        long weatherCheckFrequency = 100000000L;
        long nextWeatherCheck = SystemClock.elapsedRealtime() + weatherCheckFrequency;
        
        /**
         * Runs only on the Draw thread, inside drawFrame's lock. Builds a query URL from Weather's
         * location, reads the reply as text, cuts out an icon name and maps it to a weather code;
         * any exception along the way leaves UNKNOWN_WEATHER. The art is then rebuilt for
         * whichever code resulted.
         */
        private void updateWeather()
        {        	
        	try {
    			HttpClient httpClientGet = new DefaultHttpClient();
    			// A fetch that can't connect or gets no answer ends in 10 s each, as UNKNOWN_WEATHER.
    			HttpConnectionParams.setConnectionTimeout(httpClientGet.getParams(), 10000);
    			HttpConnectionParams.setSoTimeout(httpClientGet.getParams(), 10000);

    			// Encoded for the query string: spaces become '+', other special characters %XX.
    			String city = Weather.city.trim();
    			city = URLEncoder.encode(city, "UTF-8");
    			String state = Weather.state.trim(); 
    			state = URLEncoder.encode(state, "UTF-8");
    			String country = Weather.country.trim();
    			country = URLEncoder.encode(country, "UTF-8");
    			
    			// A part is appended only when longer than one character after trimming and
    			// encoding, so empty or single-letter state and country values are left out.
    			if(state.length()>1){ city += "+"+state;}
    			if(country.length()>1){ city += "+"+country;}
    			
    			// For city "New York", state "NY", country "US" the query becomes
    			// weather=New+York+NY+US after Weather.server.
    			String getURL = Weather.server+"/ig/api?weather="+city; 
    		
    			HttpGet get = new HttpGet(getURL);
    			// Runs synchronously on the calling thread, which is why only the Draw thread may
    			// reach here.
    			HttpResponse responseGet = httpClientGet.execute(get);
    			HttpEntity resEntityGet = responseGet.getEntity();
    			if (resEntityGet != null) {
    				
    				String results = EntityUtils.toString(resEntityGet);
    				
    				// The name starts 30 characters after the start of the marker and ends at the
    				// next ".gif"; with no ".gif" after that point endIdx is -1, substring throws
    				// and the catch sets UNKNOWN_WEATHER.
    				int startIdx = results.indexOf("icon data=") + 30;
    				int endIdx = results.indexOf(".gif", startIdx);
    				results = results.substring(startIdx, endIdx);
    				
    				currentWeather = getWeatherType(results);
    				
    				test = ""+currentWeather;
    			}
    			
    		} catch (Exception e) {
    			currentWeather = UNKNOWN_WEATHER;
    		}

    		// Outside the try, so a decode or scale failure here reaches drawFrame, which drops
    		// that frame.
    		setMakiBitmap(currentWeather);
        }
        
        String test;
        
        /**
         * Elapsed-time clock of the previous frame; 0 means none has been drawn yet.
         */
        long last = 0;
        
        /**
         * Loops run to numberOfParticles, not the array length, so setting it to 0 hides every
         * particle without replacing the array.
         */
        int numberOfParticles = 0;
        
        Particle[] particles = new Particle[numberOfParticles];
        
        /**
         * Renders the drawable at its intrinsic size into a new bitmap; a drawable reporting -1
         * for no intrinsic size makes createBitmap throw.
         */
        public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig)
		{
	        int width = sprite.getIntrinsicWidth();
	        int height = sprite.getIntrinsicHeight();
	
	        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
	
	        Canvas canvas = new Canvas(bitmap);
	        sprite.setBounds(0, 0, width, height);
	        sprite.draw(canvas);
	
	        return bitmap;
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key)
		{
	        // Read in all of our preference values.
        	Weather.state = sharedPreferences.getString("state", "");
        	Weather.city = sharedPreferences.getString("city", "");
        	Weather.country = sharedPreferences.getString("country", "");        	
        	Weather.server = sharedPreferences.getString("server", "http://www.google.com");
	        // Makes the next Draw-thread frame fetch for the new location.
	        Weather.updated = true;
		}
		
		@Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            if(usesTouch)
            {
            	// Only when enabled do touch events arrive at onTouchEvent.
            	setTouchEventsEnabled(true);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends the draw thread and stops following preference changes.
            mDestroyed = true;
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            
			// Blocks until any frame in progress releases the lock before bitmaps are recycled.
			cleanUpResources();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            // An immediate draw from the main thread, which never fetches; a frame already under
            // way makes it return at once.
            if (visible) {
                drawFrame();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            
            // Sizes must be stored before the next fetch, because setMakiBitmap scales everything
            // from them.
            mCenterX = width/2.0f;
            mCenterY = height/2.0f;
            screen_height = height;
            screen_width = width;
            
            // A 480x800 surface gives centre (240, 400) and portrait; 800x480 gives landscape.
            if(width > height)
            {
            	isLandscape = true;
            }
            else
            {
            	isLandscape = false;
            }
            try
            {
                drawFrame();            	
            }
            catch(Exception e) 
            { 
            	//If we can't draw the screen immediately, that's fine, our "draw" thread will handle it. 
            }
            // The draw thread refetches and rebuilds the art at the new surface size on its next
            // frame; the immediate draw above still uses the old bitmaps.
            nextWeatherCheck = 0;
            // Only a request; the runtime decides whether to collect.
            System.gc();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // cleanUpResources dropped it when an earlier surface was destroyed.
            res = getResources();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            cleanUpResources();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            // xPixels is the launcher's scroll offset in pixels; -160 gives -80.
            mOffset = xPixels*0.5f;
            drawFrame();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
        	// A move clears the touch point; down, up and every other action store its
        	// coordinates.
        	if(event.getAction() == MotionEvent.ACTION_MOVE)
        	{
        		mTouchX = mTouchY = -1;
        	}
        	else
        	{
        		mTouchX = event.getX();
        		mTouchY = event.getY();
        	}
            super.onTouchEvent(event);
        }
        
        /**
         * Held while a frame is drawn, which may fetch and rebuild the art, and while the art is
         * released.
         */
        final ReentrantLock lock = new ReentrantLock();

        /**
         * Exceptions from drawing are swallowed; the canvas is still posted with whatever was
         * drawn. A frame that finds another under way is skipped, as the draw thread draws again
         * within 30 ms.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            // Main-thread calls skip instead of waiting while the Draw thread holds the lock,
            // which may last through a fetch of up to two 10 s timeouts.
            if(!lock.tryLock())
            	return;

            Canvas c = null;
            try
            {
                c = holder.lockCanvas();
                if (c != null)
                {
                    drawBackground(c);
                }
            }
            catch(Exception e)
            {
            	/*Nothing happens*/
            }
            finally
            {
                if (c != null) holder.unlockCanvasAndPost(c);
                lock.unlock();
            }
        }
        
        /**
         * Recycles the weather art but leaves the fields pointing at it; drawing a recycled bitmap
         * throws inside drawFrame until setMakiBitmap replaces them. The overlay is kept, and res
         * must be restored by onSurfaceCreated before the next rebuild.
         */
        void cleanUpResources()
        {
        	lock.lock();
        	if(maki != null)
        	{
        		maki.recycle();
        	}
        	if(foreground != null)
        	{
        		foreground.recycle();
        	}
        	if(particle != null)
        	{
        		particle.recycle();
        	}
        	if(particle2 != null)
        	{
        		particle2.recycle();
        	}
        	if(preforeground != null)
        	{
        		preforeground.recycle();
        	}
        	gradient = null;
        	res = null;
        	System.gc();
        	lock.unlock();
        }

        /**
         * Draws one frame into c; requires gradient, foreground and maki already built by
         * setMakiBitmap, otherwise it throws and drawFrame drops the frame.
         */
        void drawBackground(Canvas c)
        {
        	long now = SystemClock.elapsedRealtime();
        	// Frames 30 ms apart give 30; the first frame, or one after a gap over 1000 ms such as
        	// 5 s hidden, gives 0 so particles don't jump.
        	long msSinceLast = (now-last);
        	
        	if(last == 0)
        	{
        		msSinceLast = 0;
        	}
        	
        	if(msSinceLast > 1000)
        	{
        		msSinceLast = 0;
        	}
        	
        	// Only the draw thread fetches, so the network never blocks the main thread.
        	if(Looper.myLooper() != Looper.getMainLooper() && (SystemClock.elapsedRealtime() > nextWeatherCheck || Weather.updated))
        	{
        		Weather.updated = false;
        		updateWeather();
        		
        		// Restarts the timed period only after a fetch that did not throw.
        		nextWeatherCheck = SystemClock.elapsedRealtime() + weatherCheckFrequency;
        		
        		// updateWeather has already rebuilt the art; this records the code in lastWeather
        		// and rebuilds once more when it differs.
        		if(lastWeather != currentWeather)
        		{
            		setMakiBitmap(currentWeather);        			
            		lastWeather = currentWeather;
        		}
        	}
        	
        	// Fills 0,0 to the screen size that setMakiBitmap gave it.
        	gradient.draw(c);
        	
        	if(preforeground != null)
        	{
        		// Drawn at the foreground's x so the two same-size squares line up.
        		c.drawBitmap(preforeground, mCenterX-(foreground.getWidth()/2), 0, mPaint);
        	}
        	
        	c.drawBitmap(foreground, mCenterX-(foreground.getWidth()/2), 0, mPaint);
            
        	// Aligns maki's right and bottom edges with the foreground's. Portrait 480x800: the
        	// foreground is 800x800 at x = -160, maki is 595x698, so it lands at x = -160 + 205 =
        	// 45, y = 102.
        	c.drawBitmap(maki, mCenterX-(foreground.getWidth()/2)+(foreground.getWidth()-maki.getWidth()), (foreground.getHeight()-maki.getHeight()), mPaint);

        	for(int i = 0; i < numberOfParticles; i++)
        	{
        		Particle p = particles[i];
        		
        		p.update(msSinceLast);
        		
        		// Type 0 uses particle and type 1 uses particle2; only sleet makes type 1.
        		if(p.particleType == 0)
        		{
        			c.drawBitmap(particle, p.x, p.y, mPaint);
        		}
        		else
        		{
        			c.drawBitmap(particle2, p.x, p.y, mPaint);
				}
        		
        		if(p.killed)
        		{
        			// A fresh lifetime up to the time needed to fall the foreground's height: 800
        			// px at snow speed 0.4 gives up to 2000 ms.
        			p.timeToLive = (int)(foreground.getHeight()/p.speedY * r.nextFloat());
        			p.create();
        		}
        		
        	}
        	
        	if(currentWeather == UNKNOWN_WEATHER)
        	{
        		// Fixed pixel positions at the paint's size 16 text.
        		c.drawText("Unknown weather location.", 25, 150, mPaint);
        		c.drawText("Please set your location in the settings screen.", 25, 175, mPaint);
        	}
        	
        	//draw the overlay once two hours have passed since the engine started
        	if(now - mStartTime > 2*60*60*1000)
        		c.drawBitmap(overlay, mCenterX-(overlay.getWidth()/2), mCenterY-(overlay.getHeight()/2), mPaint);

        	// Updated after every drawn frame, so the next gap is measured from this one.
        	last = now;
        }
        
        /**
         * Starts SUNNY, so a first fetch returning SUNNY does not take the second rebuild.
         */
        int lastWeather = SUNNY;
        
        /**
         * Set by onSurfaceChanged; zero until then, which makes setMakiBitmap's scaling throw.
         */
        int screen_height = 0;
        int screen_width = 0;
        
        /**
         * One falling sprite, in canvas pixels; x and y are its top-left corner. It lives for
         * timeToLive ms, then fades out or dies at once, and drawBackground respawns it with
         * create.
         */
        class Particle
        {
        	float x = 0;
        	float y = 0;
        	float alphaRatio = 1;
        	float rotation = 1;
        	int alpha = 255;
        	int particleType = 0;
        	
        	float speedX = 0;
        	float speedY = 0;
        	
        	float minSpeedX = 0;
        	float minSpeedY = 0;
        	
        	float maxSpeedX = 0;
        	float maxSpeedY = 0;
        	
        	int minX;
        	int maxX;
        	
        	int minY;
        	int maxY;
        	
        	/**
        	 * create draws alphaRatio uniformly from this range.
        	 */
        	float minAlpha = 0.5f;
        	float maxAlpha = 1;
        	
        	/**
        	 * Alpha ratio lost per millisecond while fading; 0 means die instantly with no fade.
        	 */
        	float fadeSpeed = 0.01f;
        	int timeToLive = 1000;        	
        	int timeAlive = 0;
        	
        	boolean killed = false;
        	boolean killing = false;
        	
        	public void create()
        	{
				// Uniform in [minX, maxX) and [minY, maxY); nextInt throws if the range is not
				// positive, such as a zero-width foreground. With an 800 px foreground y falls in
				// [0, 560).
				x = r.nextInt(maxX-minX)+minX;
				y = r.nextInt(maxY-minY)+minY;
				killed = false;
				killing = false;
				timeAlive = 0;
				// With the 0.5 to 1 defaults alpha comes out between 127 and 254.
				alphaRatio = (r.nextFloat())*(maxAlpha-minAlpha)+minAlpha;
				alpha = (int)(alphaRatio*255);
        	}
        	
        	float amount;
        	
        	public
            void update(long elapsed)
        	{
				// Moves even while fading or after being killed, until drawBackground respawns it
				// in the same frame.
				amount = elapsed * speedX;
				x -= amount;

				amount = elapsed * speedY;
				y += amount;
				
				if(!killed && !killing)
				{
					// elapsed is a long; the compound assignment narrows it back to int.
					timeAlive+=elapsed;
					
					if(timeAlive >= timeToLive)
					{
						//to kill a particle evenly and without discontinuity, if the particle doesn't fade, kill instantly
						if(fadeSpeed == 0)
						{
							killed = true;
						}
						else
							killing = true;
					}
				}
				
				if(killing)
				{
					// fadeSpeed 0.05, alphaRatio 0.75, elapsed 30: 0.75 - 1.5 is clamped to 0 and
					// the particle is killed in that same call.
					alphaRatio -= elapsed*fadeSpeed;
					
					if(alphaRatio < 0)
					{
						alphaRatio = 0;
					}
					
					alpha = (int)(alphaRatio*255);
					
					if(alphaRatio <= 0)
					{
						killed = true;
						killing = false;
					}
				}
			}
        }
        
        /**
         * Dropping the optional layers and zeroing the particle count first means cases without
         * them draw none. Each case decodes maki and foreground, sets the two colours and may add
         * a preforeground, particle bitmaps and 50 particles; then the gradient is built and the
         * art scaled. Particle positions and lifetimes use the decoded, unscaled foreground size,
         * since scaling happens after the switch. res and a nonzero screen size are preconditions.
         */
        private void setMakiBitmap(int weather)
        {        	
        	if(preforeground != null)
        		preforeground = null;
        	
        	if(particle != null)
        		particle = null;
        	
        	if(particle2 != null)
        		particle2 = null;
        	
        	numberOfParticles = 0;
        	
        	System.gc();
        	
        	switch(weather)
        	{
        	case CHANCE_OF_RAIN:
        		maki = BitmapFactory.decodeResource(res, R.drawable.partlycloudy);	
        		foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
        		colors[0] = getResources().getColor(R.color.stormtop);
        		colors[1] = getResources().getColor(R.color.stormbottom);
        		break;
        	case CHANCE_OF_THUNDERSTORM:
        		maki = BitmapFactory.decodeResource(res, R.drawable.thunderstorm);
        		foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
        		colors[0] = getResources().getColor(R.color.sunnytop);
        		colors[1] = getResources().getColor(R.color.sleetbottom);	
        		break;
        	case HAZEDUST:
        		maki = BitmapFactory.decodeResource(res, R.drawable.hazedust);
        		foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);	 
        		System.gc();
        		preforeground = BitmapFactory.decodeResource(res, R.drawable.smoke);
        		colors[0] = getResources().getColor(R.color.hazetop);
        		colors[1] = getResources().getColor(R.color.hazebottom);	
        		break;
        	case CLOUDY:
        		maki = BitmapFactory.decodeResource(res, R.drawable.cloudy);
            	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
        		colors[0] = getResources().getColor(R.color.sunnytop);
        		colors[1] = getResources().getColor(R.color.snowbottom);
        		break;
        	case FOG:
        		maki = BitmapFactory.decodeResource(res, R.drawable.fog);
            	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
            	System.gc();
        		preforeground = BitmapFactory.decodeResource(res, R.drawable.fogmist);
        		colors[0] = getResources().getColor(R.color.sunnytop);
        		colors[1] = getResources().getColor(R.color.thunderstormbottom);
        		break;
        	case PARTLY_CLOUDY:
        		maki = BitmapFactory.decodeResource(res, R.drawable.partlycloudy);
        		foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
        		colors[0] = getResources().getColor(R.color.sunnytop);
        		colors[1] = getResources().getColor(R.color.sunnybottom);
        		break;
	        case SNOW:
        		maki = BitmapFactory.decodeResource(res, R.drawable.snow);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground_snow);
	    		particle = BitmapFactory.decodeResource(res, R.drawable.snow_single);
	    		colors[0] = getResources().getColor(R.color.snowtop);
	    		colors[1] = getResources().getColor(R.color.snowbottom);
	    		numberOfParticles = 50;
	    		particles = new Particle[numberOfParticles];

	    		for(int i = 0; i < numberOfParticles; i++)
	    		{
	    			Particle tp = new Particle();
	    			
	    			tp.speedX = snowSpeedX;
	    			tp.speedY = snowSpeedY;

	    			tp.rotation = 0.3f;
	    			tp.timeToLive = (int)(foreground.getHeight()/tp.speedY * r.nextFloat());
	    			tp.fadeSpeed = r.nextFloat()*0.1f;

	    			tp.minX = 0;
	    			tp.maxX = foreground.getWidth();
	    			
	    			tp.minY = 0;
	    			tp.maxY = (int)(foreground.getHeight()*0.7);
	    			tp.create();

	    			particles[i] = tp;
	    		}
	    		break;
	        case SLEET:
        		maki = BitmapFactory.decodeResource(res, R.drawable.sleet);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground_snow);
	    		particle = BitmapFactory.decodeResource(res, R.drawable.rain_drop);
	    		particle2 = BitmapFactory.decodeResource(res, R.drawable.snow_single);
	    		colors[0] = getResources().getColor(R.color.sunnytop);
	    		colors[1] = getResources().getColor(R.color.sleetbottom);
	    		numberOfParticles = 50;
	    		particles = new Particle[numberOfParticles];

	    		for(int i = 0; i < numberOfParticles; i++)
	    		{
	    			Particle tp = new Particle();
	    			
	    			// A coin flip per particle: rain speed with the raindrop, or snow speed with
	    			// type 1 and the snowflake.
	    			if(r.nextBoolean())
	    			{
	    				tp.speedX = rainSpeedX;
	    				tp.speedY = rainSpeedY;
	    			}
	    			else
	    			{
	    				tp.speedX = snowSpeedX;
	    				tp.speedY = snowSpeedY;
	        			tp.particleType = 1;
	    			}
	    			
	    			tp.rotation = 0.3f;
	    			tp.timeToLive = (int)(foreground.getHeight()/tp.speedY * r.nextFloat());
	    			tp.fadeSpeed = r.nextFloat()*0.1f;

	    			tp.minX = 0;
	    			tp.maxX = foreground.getWidth();
	    			
	    			tp.minY = 0;
	    			tp.maxY = (int)(foreground.getHeight()*0.7);
	    			tp.create();

	    			particles[i] = tp;
	    		}
	    		break;
	        case CHANCE_OF_SNOW:
        		maki = BitmapFactory.decodeResource(res, R.drawable.chanceofsnow);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground_snow);
	        		colors[0] = getResources().getColor(R.color.snowtop);
	        		colors[1] = getResources().getColor(R.color.snowbottom);	
	        		break;
	        case RAIN:
        		maki = BitmapFactory.decodeResource(res, R.drawable.rain);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
	    		particle = BitmapFactory.decodeResource(res, R.drawable.rain_drop);
	    		colors[0] = getResources().getColor(R.color.snowtop);
	    		colors[1] = getResources().getColor(R.color.snowbottom);
	    		numberOfParticles = 50;
	    		particles = new Particle[numberOfParticles];

	    		for(int i = 0; i < numberOfParticles; i++)
	    		{
	    			Particle tp = new Particle();
	    			
	    			tp.speedX = rainSpeedX;
	    			tp.speedY = rainSpeedY;

	    			tp.rotation = 0.3f;
	    			// At rain speed 0.85 an 800 px foreground gives lifetimes up to about 941 ms.
	    			tp.timeToLive = (int)(foreground.getHeight()/tp.speedY * r.nextFloat());
	    			tp.fadeSpeed = r.nextFloat()*0.1f;
	    		
	    			tp.minX = 0;
	    			tp.maxX = foreground.getWidth();
	    			
	    			tp.minY = 0;
	    			tp.maxY = (int)(foreground.getHeight()*0.7);
	    			tp.create();

	    			particles[i] = tp;
	    		}
	        	break;
	        case ICY:
        		maki = BitmapFactory.decodeResource(res, R.drawable.icy);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground_snow);
	    		colors[0] = getResources().getColor(R.color.snowtop);
	    		colors[1] = getResources().getColor(R.color.snowbottom);
	    		break;
	        case THUNDERSTORM:
	        	maki = BitmapFactory.decodeResource(res, R.drawable.thunderstorm);
        		foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
        		colors[0] = getResources().getColor(R.color.sunnytop);
        		colors[1] = getResources().getColor(R.color.thunderstormbottom);
	    		particle = BitmapFactory.decodeResource(res, R.drawable.rain_drop);
	    		numberOfParticles = 50;
	    		particles = new Particle[numberOfParticles];

	    		for(int i = 0; i < numberOfParticles; i++)
	    		{
	    			Particle tp = new Particle();
	    			
	    			tp.speedX = thunderStormSpeedX;
	    			tp.speedY = thunderStormSpeedY;

	    			tp.rotation = 0.3f;
	    			tp.timeToLive = (int)(foreground.getHeight()/tp.speedY * r.nextFloat());
	    			tp.fadeSpeed = r.nextFloat()*0.1f;
	    		
	    			tp.minX = 0;
	    			tp.maxX = foreground.getWidth();
	    			
	    			tp.minY = 0;
	    			tp.maxY = (int)(foreground.getHeight()*0.7);
	    			tp.create();

	    			particles[i] = tp;
	    		}
	        	break;
        	case STORM:
        		maki = BitmapFactory.decodeResource(res, R.drawable.storm);
	        	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);
	    		particle = BitmapFactory.decodeResource(res, R.drawable.rain_drop);
	    		colors[0] = getResources().getColor(R.color.snowtop);
	    		colors[1] = getResources().getColor(R.color.snowbottom);
	    		numberOfParticles = 50;
	    		particles = new Particle[numberOfParticles];

	    		for(int i = 0; i < numberOfParticles; i++)
	    		{
	    			Particle tp = new Particle();
	    			
	    			tp.speedX = rainSpeedX;
	    			tp.speedY = rainSpeedY;

	    			tp.rotation = 0.3f;
	    			tp.timeToLive = (int)(foreground.getHeight()/tp.speedY * r.nextFloat());
	    			tp.fadeSpeed = r.nextFloat()*0.1f;
	    		
	    			tp.minX = 0;
	    			tp.maxX = foreground.getWidth();
	    			
	    			tp.minY = 0;
	    			tp.maxY = (int)(foreground.getHeight()*0.7);
	    			tp.create();

	    			particles[i] = tp;
	    		}
        		break;
        	case SUNNY:
        		//fall through
        	default:
        		maki = BitmapFactory.decodeResource(res, R.drawable.sunny);
               	foreground = BitmapFactory.decodeResource(res, R.drawable.foreground);    		
	    		colors[0] = getResources().getColor(R.color.sunnytop);
	    		colors[1] = getResources().getColor(R.color.sunnybottom);
        		break;
        	}
        	
        		gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        		gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        		gradient.setGradientCenter(0.5f, 0.5f);
        		// Sized to the whole screen as last reported by onSurfaceChanged.
        		gradient.setBounds(0, 0, screen_width, screen_height);
        		
        		System.gc();
        		
                // Portrait scales from the height, landscape from the width: an 800 px height
                // gives maki 595x698.
                maki = Bitmap.createScaledBitmap(maki, isLandscape ? (int)(screen_width * 0.7445f) : (int)(screen_height * 0.7445f), isLandscape ? (int)(screen_width * 0.8726f) : (int)(screen_height * 0.8726f), true);
                
                System.gc();
                
                // The foreground becomes a square the length of the longer side, wider than the
                // screen in portrait, and drawBackground centres it horizontally so its sides are
                // cropped.
                foreground = Bitmap.createScaledBitmap(foreground, isLandscape ? screen_width : screen_height, isLandscape ? screen_width : screen_height, true);
                
                System.gc();
                
                if(preforeground != null)
                {
                	preforeground = Bitmap.createScaledBitmap(preforeground, isLandscape ? screen_width : screen_height, isLandscape ? screen_width : screen_height, true);
                	System.gc();
                }
        }

		/**
		 * Case-insensitive exact matches; several names share a code, for example "mostly_cloudy"
		 * gives CLOUDY, "smoke" gives FOG and "haze" gives HAZEDUST, and any unmatched name gives
		 * UNKNOWN_WEATHER.
		 */
		private int getWeatherType(String result)
		{
			if(result.equalsIgnoreCase("chance_of_rain"))
				return CHANCE_OF_RAIN;
			else if(result.equalsIgnoreCase("sunny"))
				return SUNNY;
			else if(result.equalsIgnoreCase("mostly_sunny"))
				return SUNNY;
			else if(result.equalsIgnoreCase("partly_cloudy"))
				return PARTLY_CLOUDY;
			else if(result.equalsIgnoreCase("mostly_cloudy"))
				return CLOUDY;
			else if(result.equalsIgnoreCase("chance_of_storm"))
				return CHANCE_OF_THUNDERSTORM;
			else if(result.equalsIgnoreCase("rain"))
				return RAIN;
			else if(result.equalsIgnoreCase("chance_of_rain"))
				return CHANCE_OF_RAIN;
			else if(result.equalsIgnoreCase("chance_of_snow"))
				return CHANCE_OF_SNOW;
			else if(result.equalsIgnoreCase("cloudy"))
				return CLOUDY;
			else if(result.equalsIgnoreCase("mist"))
				return FOG;
			else if(result.equalsIgnoreCase("storm"))
				return STORM;
			else if(result.equalsIgnoreCase("thunderstorm"))
				return THUNDERSTORM;
			else if(result.equalsIgnoreCase("chance_of_thunderstorm"))
				return CHANCE_OF_THUNDERSTORM;
			else if(result.equalsIgnoreCase("sleet"))
				return SLEET;
			else if(result.equalsIgnoreCase("snow"))
				return SNOW;
			else if(result.equalsIgnoreCase("icy"))
				return ICY;
			else if(result.equalsIgnoreCase("dust"))
				return HAZEDUST;
			else if(result.equalsIgnoreCase("fog"))
				return FOG;
			else if(result.equalsIgnoreCase("smoke"))
				return FOG;
			else if(result.equalsIgnoreCase("haze"))
				return HAZEDUST;
			else if(result.equalsIgnoreCase("flurries"))
				return SNOW;
			else if(result.equalsIgnoreCase("sunny"))
				return SUNNY;
			
			return UNKNOWN_WEATHER;
		}
    }
}
