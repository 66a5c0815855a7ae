/*
 * Draws one budget as a custom view. It shows a bar of how much of the budget amount has been
 * logged and a triangle under the bar at today's place in the budget period. The name and budget
 * amount sit above the bar, and the logged and remaining amounts sit on the bar's row. Nothing is
 * drawn until setModel supplies a BudgetItem. onDraw computes the bar geometry once and passes it
 * to drawBar, drawTodayMarker and drawText, which share the padding fields and paints prepared by
 * the constructors. onMeasure fixes the height and accepts the parent's width.
 */
package com.raldavex.moneywise_free.budget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.util.CurrencyUtil;
import com.raldavex.moneywise_free.util.Util;

import java.util.Calendar;
import java.util.Date;

public class BudgetView extends View {
	
	/**
	 * Opaque ARGB colours: gray is the empty track, green the logged share, and blue or red the
	 * overflow segment drawn when the logged amount exceeds the budget.
	 */
	private final static int BLUE = 0xff2100ff;
	private final static int GREEN = 0xff139f00;
	private final static int GRAY = 0xffbbbbbb;
	private final static int RED = 0xffe80000;

	
	private Context ctx;
	/**
	 * Stays null until setModel is called, and onDraw returns early while it is null.
	 */
	private BudgetItem budgetItem;
	/**
	 * Copied into the name and amount paints when they are created, and read again on every draw
	 * for the in-range marker colour.
	 */
	private int defaultTextColor;
	private Paint nameTextPaint;
	private Paint amountTextPaint;
	private Paint amountLoggedTextPaint;
	private Paint amountLeftTextPaint;
	private Paint dayMarkerTrianglePaint;
	/**
	 * Reference date handed to BudgetManager to pick which period the today marker spans.
	 */
	private Calendar budgetViewDate;
	/**
	 * Pixel values read from dimension resources and truncated to int.
	 */
	private int PADDING_LEFT;
	private int PADDING_RIGHT;
	private int PADDING_TOP;
	private int PADDING_BOTTOM;
	
	/**
	 * Pixel sizes converted from 7dp and 3dp. The triangle is as wide as it is tall.
	 */
	private int TRIANGLE_HEIGHT;
	private int TEXT_ROW2_PADDING_START;

	/**
	 * Inflation constructor: black text and the current date as the period reference.
	 */
	public BudgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		defaultTextColor = Color.BLACK;
		budgetViewDate = Calendar.getInstance();
		setupPaintResources();
		setupPadding(context);
	}
	
	public BudgetView(Context context, Calendar budgetViewDate, int defaultTextColor) {
		super(context);
		this.ctx = context;
		this.budgetViewDate = budgetViewDate;
		this.defaultTextColor = defaultTextColor;
		// The colour must be assigned before the paints are built, because setupPaintResources
		// reads defaultTextColor.
		setupPaintResources();
		setupPadding(context);
	}
	
	private void setupPadding(Context context) {
		PADDING_LEFT = (int) context.getResources().getDimension(R.dimen.budget_list_item_padding_left);
		PADDING_RIGHT = (int) context.getResources().getDimension(R.dimen.budget_list_item_padding_right);
		PADDING_TOP = (int) context.getResources().getDimension(R.dimen.budget_list_item_padding_top);
		PADDING_BOTTOM = (int) context.getResources().getDimension(R.dimen.budget_list_item_padding_bottom);
		TRIANGLE_HEIGHT = Util.dpToPx(getContext(), 7);
		TEXT_ROW2_PADDING_START = Util.dpToPx(getContext(), 3);
	}

	private void setupPaintResources() {
		nameTextPaint = new Paint();
		nameTextPaint.setTextSize(ctx.getResources().getDimension(R.dimen.budget_big_textsize));
		nameTextPaint.setAntiAlias(true);
		nameTextPaint.setColor(defaultTextColor);
		nameTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		nameTextPaint.setStrokeWidth(1);
		
		amountTextPaint = new Paint();
		// Right alignment makes the x passed to drawText the right end of the text, so the amount
		// ends at the right padding edge.
		amountTextPaint.setTextAlign(Align.RIGHT);
		amountTextPaint.setTextSize(ctx.getResources().getDimension(R.dimen.budget_big_textsize));
		amountTextPaint.setAntiAlias(true);
		amountTextPaint.setColor(defaultTextColor);
		amountTextPaint.setStrokeWidth(1);
		
		amountLoggedTextPaint = new Paint();
		amountLoggedTextPaint.setTextSize(ctx.getResources().getDimension(R.dimen.budget_small_textsize));
		amountLoggedTextPaint.setAntiAlias(true);
		amountLoggedTextPaint.setColor(Color.BLACK);
		amountLoggedTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		amountLoggedTextPaint.setStrokeWidth(1);
		
		amountLeftTextPaint = new Paint();
		amountLeftTextPaint.setTextAlign(Align.RIGHT);
		amountLeftTextPaint.setTextSize(ctx.getResources().getDimension(R.dimen.budget_small_textsize));
		amountLeftTextPaint.setAntiAlias(true);
		// The remaining amount is always gray and the logged amount always black, whatever
		// defaultTextColor is.
		amountLeftTextPaint.setColor(Color.GRAY);
		amountLeftTextPaint.setStrokeWidth(0.8f);

		dayMarkerTrianglePaint = new Paint();
		dayMarkerTrianglePaint.setAntiAlias(true);
		dayMarkerTrianglePaint.setStyle(Style.FILL_AND_STROKE);
	}
	
	/**
	 * Neither overload requests a redraw. The new model appears on the next onDraw.
	 */
	public void setModel(BudgetItem budgetItem) {
		this.budgetItem = budgetItem;
	}
	
	/**
	 * Replacing the reference date moves the marker into the period that contains it.
	 */
	public void setModel(BudgetItem budgetItem, Calendar budgetViewDate) {
		this.budgetItem = budgetItem;
		this.budgetViewDate = budgetViewDate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (budgetItem == null) {
			return;
		}

		// preparation...

		int baselineBar = Util.dp(ctx, 20);
		// The bar takes 75% of the inner width and the rest holds the remaining amount. For
		// example, 400px wide with 16px padding each side gives (400-32)*0.75 = 276. The marker's
		// top is the bar's bottom edge, baselineBar + HEIGHT + PADDING_TOP.
		int WIDTH = (int) (((getWidth() - PADDING_LEFT - PADDING_RIGHT) * 0.75));
		int HEIGHT = Util.dp(ctx, 18);

		// draw big bar...
		
		drawBar(canvas, WIDTH, HEIGHT, baselineBar);
		
		// draw triangle with marker for today's date...
		
		drawTodayMarker(canvas, WIDTH, baselineBar + HEIGHT + PADDING_TOP);
		
		// draw text...
		
		drawText(canvas, baselineBar, HEIGHT);
		
		// content description...
		
	    String desc = budgetItem.getName() + " " + CurrencyUtil.formatAmount(ctx, budgetItem.getLoggedAmount(),
	    		budgetItem.getCurrencyNotNull(ctx));
	    // Rebuilt on each draw from the name and the signed logged amount.
	    setContentDescription(desc);
		
	}

	/**
	 * Paints up to three layers in order: the full gray track, the green logged width over it,
	 * then an overflow segment from the green end to the bar end.
	 */
	private void drawBar(Canvas canvas, int BAR_WIDTH, int HEIGHT, int baselineBar) {
		int top = baselineBar + PADDING_TOP;
		int spentWidth = calculateSpentBarWidth(BAR_WIDTH);
		ShapeDrawable rect;
		
		// draw filler bar...

		rect = new ShapeDrawable(new RectShape());
		rect.getPaint().setColor(GRAY);
		rect.setBounds(PADDING_LEFT, top + 1, PADDING_LEFT + BAR_WIDTH, top + HEIGHT);
		rect.draw(canvas);
		
		// draw logged amount bar...

		rect = new ShapeDrawable(new RectShape());
		rect.getPaint().setColor(GREEN);
		rect.setBounds(PADDING_LEFT, top + 1, PADDING_LEFT + spentWidth, top + HEIGHT);
		rect.draw(canvas);
		
		// With the ratio inverted in calculateSpentBarWidth, green shows the budget's share of the
		// logged total. For example, amount 100, logged 150 and width 300 give green to 200 and
		// overflow from 200 to 300.
		if (Math.abs(budgetItem.getLoggedAmount()) > budgetItem.getAmount()) {
			rect = new ShapeDrawable(new RectShape());
			// Blue for an income-only filter, or for a positive net when both filters are on. Red
			// otherwise.
			if (budgetItem.getFilter().income && !budgetItem.getFilter().expenses) {
				// income only
				rect.getPaint().setColor(BLUE);
			} else if (budgetItem.getFilter().income && budgetItem.getFilter().expenses && budgetItem.getLoggedAmount() > 0) {
				// positive net income
				rect.getPaint().setColor(BLUE);
			} else {
				// expenses or negative net amount
				rect.getPaint().setColor(RED);
			}
			rect.setBounds(PADDING_LEFT + spentWidth, top + 1, PADDING_LEFT + BAR_WIDTH, top + HEIGHT);
			rect.draw(canvas);
		}
	}

	private void drawTodayMarker(Canvas canvas, int BAR_WIDTH, int top) {
		// A never-ending budget has no period, so no marker is drawn.
		if (budgetItem.getPeriod() == BudgetPeriodEnum.NEVER_ENDING) {
			// draw nothing...
			return;
		}
		float xPercent = getTodayMarkerPercent();
		// 0 or 1 mark today before the start or after the end, and the triangle is then gray.
		boolean isTodayOutsideRange = (xPercent == 0 || xPercent == 1);
		// For example, 0.5 of a 276px bar with 16px left padding gives x = 154.
		int xPos = ((int) (xPercent * BAR_WIDTH)) + PADDING_LEFT; 
		Path path = new Path();
		// Triangle with its base TRIANGLE_HEIGHT below the top and its apex at top + 1, pointing
		// up at the bar.
		path.moveTo(xPos - TRIANGLE_HEIGHT / 2f, top + TRIANGLE_HEIGHT);
		path.lineTo(xPos + TRIANGLE_HEIGHT / 2f, top + TRIANGLE_HEIGHT);
		path.lineTo(xPos, top + 1);
		path.lineTo(xPos - TRIANGLE_HEIGHT / 2f, top + TRIANGLE_HEIGHT);
		path.close();
		dayMarkerTrianglePaint.setColor(isTodayOutsideRange ? Color.GRAY : defaultTextColor);
		canvas.drawPath(path, dayMarkerTrianglePaint);

	}

	private void drawText(Canvas canvas, int baselineBar, int HEIGHT) {
		// Row 1 sits 5dp above the bar's top. Row 2 sits 3.5dp above the bar's bottom, inside the
		// bar.
		int baseline1 = baselineBar + PADDING_TOP - Util.dp(ctx, 5);
		int baseline2 = baselineBar + PADDING_TOP + HEIGHT - Util.dp(ctx, 3.5f);

		// draw name
		
		canvas.drawText(budgetItem.getName(), PADDING_LEFT, baseline1, nameTextPaint);
		
		// draw number
		
		canvas.drawText(CurrencyUtil.formatAmount(ctx, budgetItem.getAmount(), budgetItem.getCurrencyNotNull(ctx), false),
				getWidth() - PADDING_RIGHT, baseline1, amountTextPaint);

        // draw amount logged
        
        String amountLoggedFormatted = CurrencyUtil.formatAmount(ctx, Math.abs(budgetItem.getLoggedAmount()),
        		budgetItem.getCurrencyNotNull(ctx), false);
        
        // The logged amount is shown as an absolute value. It gets "+" only when both filters are
        // on and the net is positive.
        if (budgetItem.getFilter().income && budgetItem.getFilter().expenses && budgetItem.getLoggedAmount() > 0) {
        	amountLoggedFormatted = "+" + amountLoggedFormatted;
        }
		canvas.drawText(amountLoggedFormatted, PADDING_LEFT + TEXT_ROW2_PADDING_START, baseline2, amountLoggedTextPaint);

        // draw amount left
        
		String amountLeftFormatted = CurrencyUtil.formatAmount(ctx, budgetItem.calculateAmountLeft(),
				budgetItem.getCurrencyNotNull(ctx), false);
        
        // A positive remainder is prefixed with "+" only for an income-only filter.
        if (budgetItem.getFilter().income && !budgetItem.getFilter().expenses && budgetItem.calculateAmountLeft() > 0) {
        	amountLeftFormatted = "+" + amountLeftFormatted;
        }
		canvas.drawText(amountLeftFormatted, getWidth() - PADDING_RIGHT, baseline2, amountLeftTextPaint);
	}

	/**
	 * Returns the smaller of |logged| and amount divided by the larger, times the width. Amount
	 * 200, logged 50 and width 300 give 75. Equal values, including both zero, give the full
	 * width.
	 */
	private int calculateSpentBarWidth(int BAR_WIDTH) {
		float logged = Math.abs(budgetItem.getLoggedAmount());
		if (logged < budgetItem.getAmount()) {
			return (int) (logged / budgetItem.getAmount() * BAR_WIDTH);
		} else if (logged > budgetItem.getAmount()) {
			return (int) (budgetItem.getAmount() / logged * BAR_WIDTH);
		} else {
			return BAR_WIDTH;
		}
	}

	/**
	 * Fraction of the period elapsed, from start and end dates computed for budgetViewDate. For
	 * example, 15 days into a 30-day period gives 0.5.
	 */
	private float getTodayMarkerPercent() {
		BudgetManager bm = new BudgetManager(ctx);
		Date startDate = bm.calculateStartDate(budgetItem, budgetViewDate);
		Date endDate = bm.calculateEndDate(budgetItem, budgetViewDate);
		Date today = new Date();

		if (today.before(startDate)) {
			return 0;
		} else if (today.after(endDate)) {
			return 1;
		} else {
			float totalTime = (float) (endDate.getTime() - startDate.getTime());
			float elapsedTime = (float) (today.getTime() - startDate.getTime());
			return elapsedTime / totalTime;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height is fixed at 43dp plus vertical padding, and heightMeasureSpec is ignored.
		int height = Util.dp(ctx, 43) + PADDING_TOP + PADDING_BOTTOM;
		setMeasuredDimension(width, height);
	}
	
}
