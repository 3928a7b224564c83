	/**
	 * Select, press and release events pass an int argument.
	 */
	interface Callback {
		void onSelect(int d);
		void onRelease(int d);
		void onPress(int d);
		void onReset();
		void onStart();
	}
