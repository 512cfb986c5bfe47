package io.nlopez.smartadapters;

public final class R {
	public static final class styleable {
		/**
		 * Attributes that can be used with a RecyclerView.
		 * 
		 * @see #RecyclerView_android_orientation
		 * @see #RecyclerView_layoutManager
		 * @see #RecyclerView_spanCount
		 * @see #RecyclerView_reverseLayout
		 * @see #RecyclerView_stackFromEnd
		 */
		public static final int[] RecyclerView = {0x010100c4, 0x7f0100f3, 0x7f0100f4, 0x7f0100f5, 0x7f0100f6};
		public static final int RecyclerView_android_orientation = 0x00000000;
		public static final int RecyclerView_layoutManager = 0x00000001;
		public static final int RecyclerView_reverseLayout = 0x00000003;
		public static final int RecyclerView_spanCount = 0x00000002;
		public static final int RecyclerView_stackFromEnd = 0x00000004;
	};

	public static final class id {
		public static final int item_touch_helper_previous_elevation = 0x7f0e0006;
	};

	public static final class dimen {
		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0a0069;
	};

	public static final class attr {

		public static final int layoutManager = 0x7f0100f3;

		public static final int reverseLayout = 0x7f0100f5;

		public static final int spanCount = 0x7f0100f4;

		public static final int stackFromEnd = 0x7f0100f6;
	};
}
