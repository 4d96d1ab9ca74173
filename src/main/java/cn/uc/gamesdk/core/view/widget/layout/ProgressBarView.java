package cn.uc.gamesdk.core.view.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.uc.gamesdk.core.view.DrawableUtil;
import cn.uc.gamesdk.core.view.widget.config.ViewConfig;
import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 进度条：底条用配置的 bgNormalPath 图片（或 bgColor），进度部分用 bgFocusPath 图片（或 textColor）。
 */
public class ProgressBarView extends View {
	private final Drawable track;
	private final Drawable bar;
	private final Paint trackPaint = new Paint();
	private final Paint barPaint = new Paint();
	private int max = 100;
	private int progress = 0;

	public ProgressBarView(Context context, ViewConfig config) {
		super(context);
		track = DrawableUtil.loadDrawable(context, config.bgNormalPath);
		bar = DrawableUtil.loadDrawable(context, config.bgFocusPath);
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
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int barWidth = max > 0 ? width * progress / max : 0;
		if (track != null) {
			track.setBounds(0, 0, width, height);
			track.draw(canvas);
		} else {
			canvas.drawRect(0, 0, width, height, trackPaint);
		}
		if (bar != null) {
			bar.setBounds(0, 0, barWidth, height);
			bar.draw(canvas);
		} else {
			canvas.drawRect(0, 0, barWidth, height, barPaint);
		}
	}
}
