/*
 * Flat progress bar drawn as two rectangles: a full-width track and a bar sized by progress over
 * max. setMax and setProgress redraw at once. The fallback colors match the defaults
 * UpdateGameDialogConfig gives its progress bar.
 */
package cn.uc.gamesdk.core.view.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 进度条：底条为配置的 bgColor，进度部分为 textColor。
 */
public class ProgressBarView extends View {
	private final Paint trackPaint = new Paint();
	private final Paint barPaint = new Paint();
	private int max = 100;
	private int progress = 0;

	public ProgressBarView(Context context, ViewConfig config) {
		super(context);
		trackPaint.setColor(StringUtils.isNotEmpty(config.bgColor) ? Color.parseColor(config.bgColor)
				: Color.parseColor("#40ffffff"));
		barPaint.setColor(StringUtils.isNotEmpty(config.textColor) ? Color.parseColor(config.textColor)
				: Color.parseColor("#ff8800"));
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
		// Integer math: a 560-pixel view with progress 45 of 100 draws 25200 / 100 = 252 pixels.
		canvas.drawRect(0, 0, getWidth() * progress / max, getHeight(), barPaint);
	}
}
