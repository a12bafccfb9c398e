package com.galrabex.android.traftermab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.IOException;

class EmulatorView extends View implements GestureDetector.OnGestureListener {

	/**
	 * We defer some initialization until we have been layed out in the view
	 * hierarchy. The boolean tracks when we know what our size is.
	 */
	private boolean sized;

	/**
	 * The total number of rows in the buffer and the visible portion.
	 */
	private int rows;
	private int visibleRows;

	/**
	 * The total number of columns in the buffer and the visible portion.
	 */
	private int columns;
	private int visibleColumns;

	/**
	 * The width of a single character, in pixels.
	 */
	private int charWidth;

	/**
	 * The height of a single line, in pixels.
	 */
	private int lineHeight;

	/**
	 * The number of the top-most row to draw. Used when scrolling.
	 */
	private int topRow;

	/**
	 * The number of the left-most column to draw. Used when scrolling.
	 */
	private int leftCol;

	/**
	 * Used to render text on the display.
	 */
	private Renderer renderer;

	/**
	 * The pixel remainder left over from the last vertical scroll.
	 */
	private float scrollRemainderY;

	/**
	 * The pixel remainder left over from the last horizontal scroll.
	 */
	private float scrollRemainderX;

	/**
	 * The renderer's text size.
	 */
	private int fontSize;

	/**
	 * The renderer's foreground color.
	 */
	private int foregroundColor;

	/**
	 * The renderer's background color.
	 */
	private int backgroundColor;

	/**
	 * Used to paint the view background.
	 */
	private Paint backgroundPaint;

	private Paint grayPaint;

	/**
	 * Last width (in pixels) used to size the terminal.
	 */
	private int lastWidth;

	/**
	 * Last height (in pixels) used to size the terminal.
	 */
	private int lastHeight;

	/**
	 * The emulator buffer.
	 */
	private ScreenBuffer screenBuffer;

	/**
	 * The emulator object. The {@link #screenBuffer} is a parameter.
	 */
	Emulator emulator;

	/**
	 * The temporary buffer used when draining the byte queue.
	 */
	private byte[] readBuffer;

	/**
	 * Data waiting to be processed on the next update.
	 */
	private ByteQueue byteQueue;

	/**
	 * Set to 1 after a user scroll; the redraw task is posted again on the
	 * next processed output.
	 */
	public int scrolling;

	TermListener termListener;

	private KeyHandler keyHandler;

	TrafTerm trafTerm;
	
	/**
	 * Used to handle various gestures.
	 */
	private GestureDetector gestureDetector;
	
	/**
	 * Redraw task posted to the handler after a one second delay.
	 */
	private Runnable redrawTask = new RedrawTask(this);
	
	/**
	 * Handler for redraw and input messages.
	 */
	final Handler handler = new MessageHandler(this);

	StringBuilder lineBuffer = new StringBuilder();
	
	/**
	 * Construct an EmulatorView in the given {@link Context}.
	 * 
	 * @param context
	 */
	public EmulatorView(Context context) {
		super(context);
		initView(context);
	}

	/**
	 * Construct an EmulatorView from an inflated XML resource.
	 * 
	 * @param context
	 * @param attrs
	 */
	public EmulatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct an EmulatorView from an inflated XML resource with a style
	 * defined.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public EmulatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray appearance = context
				.obtainStyledAttributes(StyleableIds.EmulatorView);

		// Set up the scrollbars from the styled attributes.
		initializeScrollbars(appearance);
		appearance.recycle();
		
		initView(context);
	}

	private void handleLogChar(char c) {
		
		byte bytes[] = new byte[1];
		
		switch (c) {
		case 0x02:
			// New mablog line
			lineBuffer.setLength(0);
			if (emulator.getCursorCol() > 0)			
				appendText("\r\n", 0);
			break;
		case '\u0003':
			// End of line
			appendText("\r\n", 0);
			if (lineBuffer.length() > 2) {
				int remain = lineBuffer.length() - 2;
				String checksum = new CodeBuilder().checksum(lineBuffer.toString(), 0, remain);
				if (lineBuffer.substring(0, 2).compareTo("CR")== 0 &&
					lineBuffer.length() == 20) {
					int attempts = Character.digit(lineBuffer.charAt(5), 10) + 1;
					String ackFlag = lineBuffer.substring(4, 5);
					appendText("  (Ack=", 0);
					if (ackFlag.compareTo("0")==0)
						appendText("No", 0);
					else if (ackFlag.compareTo("1")==0)
						appendText("Yes", 0);
					else if (ackFlag.compareTo("2")==0)
						appendText("Abort", 0);
					else
						appendText("???", 0);
					
					appendText(" Attempts=" + Integer.toString(attempts) + " CkSum=", 0);
					if (lineBuffer.substring(18, 20).compareTo(checksum)==0)
						appendText("OK", 0);
					else
						appendText("Fail", 0);
					appendText(")\r\n", 0);
				} else if (lineBuffer.substring(0, 2).compareTo("RS")== 0 &&
						lineBuffer.length() == 18 &&
						lineBuffer.substring(4, 5).compareTo("7")==0) {
					String code = lineBuffer.substring(4, 16);
					code = new CodeBuilder().formatCode(code);
					appendText("  " + code + "\r\n", 0);				
				}
			}
			break;
		default:
			lineBuffer.append(c);
			bytes[0] = (byte) c;
			writeBytes(bytes, 1);
		}
			
	}
	
	/**
	 * Set up the paints, scroll position and gesture detection
	 */
	private void initView(Context context) {
		renderer = null;
		grayPaint = new Paint();
		grayPaint.setARGB(255, 0x80, 0x80, 0x80);
		backgroundPaint = new Paint();
		topRow = 0;
		leftCol = 0;
		gestureDetector = new GestureDetector(context, this, null);
		// Disable long press, as we don't know what to do with it yet.
		gestureDetector.setIsLongpressEnabled(false);
	}

    /**
     * Set up the terminal for a new view size (fixed at 132 x 24)
     */
	private void resize(int w, int h) {
		if (w > 0 && h > 0) {
			columns = w / charWidth;
			rows = h / lineHeight;
			columns = 132;
			rows = 24;
			if (screenBuffer != null) {
				emulator.resize(columns, rows);
			} else {
				screenBuffer = new ScreenBuffer(columns, 500, rows, 0, 7);
				emulator = new Emulator(screenBuffer, columns, rows);
			}

			topRow = 0;
			leftCol = 0;

			layout(0, 0, w, h);
			invalidate();
		}
	}

    /**
     * Pick the right geometry for the terminal
     */
	private void updateRenderer() {
		if (fontSize > 0) {
			renderer = new ColorRenderer(fontSize, foregroundColor,
					backgroundColor);
		}

		backgroundPaint.setColor(backgroundColor);
		charWidth = renderer.getCharWidth();
		lineHeight = renderer.getLineHeight();

		if (sized)
			updateSize();
	}


    final void drainInput() {

        int totalRead = 0;
        int bufferSize = readBuffer.length;
        int read;

        totalRead = Math.min(byteQueue.available(), bufferSize);

        try {
            read = byteQueue.read(readBuffer, 0, totalRead);
            processBytes(readBuffer, 0, read);
        } catch (InterruptedException e) {
        }
    }
    
    public void startRedrawing() {
    	updateSize();
	    handler.postDelayed(redrawTask, 1000);
    }

	public void setFontSize(int fs) {
		fontSize = fs;
		updateRenderer();
	}

	public void setColors(int fc, int bc) {
		foregroundColor = fc;
		backgroundColor = bc;
		updateRenderer();
	}
	
    public void attach(TrafTerm term)
    {
		trafTerm = term;
		fontSize = 15;
		foregroundColor = 0xffffffff;
		backgroundColor = 0xff000000;
    	updateRenderer();
		readBuffer = new byte[4096];
		byteQueue = new ByteQueue(4096);
        // Start listening to the terminal
	    handler.postDelayed(redrawTask, 1000);
    }

    public void setKeyHandler(KeyHandler handler)
    {
    	keyHandler = handler;
    }

    public boolean isApplicationCursorMode() {
    	return emulator.isApplicationCursorMode();
    }

    public void setTermListener(TermListener listener)
    {
    	termListener = listener;
    }
	public void appendText(String msg, int len) {
		if (len <= 0)
			len = msg.length();
		writeBytes(msg.getBytes(), len);
	}
	
	public void writeBytes (byte[] buffer, int len) {
		char[] chars;
		if (TransferState.logOpen && !TransferState.rawLog || TransferState.debugLog) {
			chars = new char[len];
			for (int i = 0; i < len; i++)  {
				if (TransferState.sevenBit) 
					chars[i] = (char)(buffer[i] & 0x7f);
				else					
					chars[i] = (char) buffer[i];
				if (TransferState.debugLog)
					DebugLog.write(chars[i]);
			}
			if (TransferState.logOpen && !TransferState.rawLog)
				try {
					TransferState.logWriter.write(chars, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		 try {
			 byteQueue.write(buffer, 0, len);
		 } catch (InterruptedException e) {
		 }
		 handler.sendMessage(handler.obtainMessage(1));
	}
	
	public void processBytes(byte[] buffer, int pos, int length) {
		emulator.process(buffer, pos, length);
	    /* Let the scroll track our changes */
	    if(TransferState.follow)
	    	adjustScroll();
	    invalidate();
	    
	    if (scrolling == 1) {
			scrolling = 0;
		    handler.postDelayed(redrawTask, 1000);
	    }
	}

    public void stopRedrawing() {
	    handler.removeCallbacks(redrawTask);
    }
    	
    public void receiveBytes(byte[] buffer, int len) {
    	char chars[];
    	
		if (!TransferState.hideOutput) {
			try {
				byteQueue.write(buffer, 0, len);
			} catch (InterruptedException e) {
			}
			handler.sendMessage(handler.obtainMessage(1));
		}

		if ((TransferState.logOpen && !TransferState.rawLog) ||
			 TransferState.debugLog || TransferState.parseLog) {
			chars = new char[len];
			for (int i = 0; i < len; i++) {
				if (TransferState.sevenBit) 
					chars[i] = (char)(buffer[i] & 0x7f);
				else					
					chars[i] = (char)buffer[i];
				// with parseLog on, handleLogChar echoes the char to the debug log
				if (TransferState.debugLog && !TransferState.parseLog)
					DebugLog.write(chars[i]);
				if (TransferState.parseLog)
					handleLogChar(chars[i]);
			}
			
			if (TransferState.logOpen && !TransferState.rawLog && !TransferState.hideOutput) {
				try {
					TransferState.logWriter.write(chars, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    }

	public boolean isReady() {
		return emulator.isActive();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return rows;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return (screenBuffer == null ? 0 : screenBuffer.getLineCount() + topRow
				- rows);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return (screenBuffer == null ? 0 : screenBuffer.getLineCount());
	}

	void updateSize() {

        if(trafTerm == null || !sized)
			return;

		// Size to the visible display frame, less the action bar height.
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        int width = rect.width();
        int height = rect.height() - trafTerm.getActionBarHeight() - 2;

		if (width != lastWidth || height != lastHeight) {
			lastWidth = width;
			lastHeight = height;
			resize(width, height);
		}
	}
	
	/**
	 * Changes the scroll position to match any updates to the cursor position
	 * done by the emulator
	 */
	public void adjustScroll() {

		if (visibleRows > 0) {
			int c = emulator.getCursorRow();
			int l = emulator.getCursorRow() - topRow;
			if (l < 0)
				topRow = c;
			else if (l >= visibleRows)
				topRow = c - visibleRows + 1;
		}

		if (visibleColumns > 0) {
			int c = emulator.getCursorCol();
			int l = emulator.getCursorCol() - leftCol;
			if (l < 0)
				leftCol = c;
			else if (l >= visibleColumns)
				leftCol = c - visibleColumns + 1;
		}
		
	}

	@Override
	public boolean onCheckIsTextEditor() {

		/*
		 * Return true to signal that we want the input method to make itself
		 * visible on-screen.
		 */
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_NULL;
		return new TermInputConnection(this, this, false);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int w = getWidth();
		int h = getHeight();

		if (charWidth != 0) {

			canvas.drawRect(0, 0, w, h, backgroundPaint);
			
			/* Update to reflect the current view sizes */
			visibleColumns = w / charWidth;
			visibleRows = h / lineHeight;

			float y = lineHeight;
			float x = -leftCol * charWidth;		
			
			int endLine = topRow + rows;
			int cx = emulator.getCursorCol();
			int cy = emulator.getCursorRow();

			for (int l = topRow; l < endLine; l++) {
				int cursorX = -1;
				if (l == cy)
					cursorX = cx;
				screenBuffer.drawLine(l, canvas, x, y, renderer, cursorX);
				y += lineHeight;
			}

		}

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		int deltaRows = (int) (distanceY / lineHeight);
		int deltaColumns = (int) (distanceX / charWidth);

		scrollRemainderY = distanceY - deltaRows * lineHeight;
		scrollRemainderX = distanceX - deltaColumns * charWidth;

		// up into the history, down to the screen's last row at the bottom of the view
		topRow = Math.max(rows - screenBuffer.getLineCount(), topRow + deltaRows);
		leftCol = Math.max(0, leftCol + deltaColumns);
		topRow = Math.min(Math.max(0, rows - visibleRows), topRow);
		leftCol = Math.min(columns - 1, leftCol);
		invalidate();
		scrolling = 1;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		trafTerm.toggleKeyboard();
		return true;
	}

	/**
	 * Called when this view is actually layed out with real values. We record
	 * that we did get valid values, and redo the size calculations.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		if (!sized)
			sized = true;
		updateSize();
	}

	/**
	 * Override the touch screen event handler to let us look for certain
	 * gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}
}
