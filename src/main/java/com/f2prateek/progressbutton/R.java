package com.f2prateek.progressbutton;

public final class R {
	public static final class attr {
		public static final int progressButtonStyle = 2130771971;
		public static final int progress = 2130772192;
		public static final int max = 2130772193;
		public static final int circleColor = 2130772194;
		public static final int progressColor = 2130772195;
		public static final int pinnedDrawable = 2130772196;
		public static final int unpinnedDrawable = 2130772197;
		public static final int shadowDrawable = 2130772198;
		public static final int innerSize = 2130772199;
		public static final int pinned = 2130772200;
	}
	public static final class color {
		public static final int progress_default_circle_color = 2131624021;
		public static final int progress_default_progress_color = 2131624022;
	}
	public static final class dimen {
		public static final int progress_inner_size = 2131361906;
	}
	public static final class drawable {
		public static final int pin_progress_pinned = 2130837629;
		public static final int pin_progress_shadow = 2130837630;
		public static final int pin_progress_unpinned = 2130837631;
	}
	public static final class style {
		public static final int ProgressButton = 2131427526;
		public static final int ProgressButton_Pin = 2131427527;
	}
	public static final class styleable {
		public static final int[] ProgressButton = { 16842970, 16842981, 16843534, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197, 2130772198, 2130772199, 2130772200 };
		public static final int ProgressButton_android_focusable = 0;
		public static final int ProgressButton_android_clickable = 1;
		public static final int ProgressButton_android_selectableItemBackground = 2;
		public static final int ProgressButton_progress = 3;
		public static final int ProgressButton_max = 4;
		public static final int ProgressButton_circleColor = 5;
		public static final int ProgressButton_progressColor = 6;
		public static final int ProgressButton_pinnedDrawable = 7;
		public static final int ProgressButton_unpinnedDrawable = 8;
		public static final int ProgressButton_shadowDrawable = 9;
		public static final int ProgressButton_innerSize = 10;
		public static final int ProgressButton_pinned = 11;
	}
}
