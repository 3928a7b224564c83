	/**
	 * Holds loaded game tables (clip rectangles, unit and object rows, drop lists, speaker data,
	 * and per-item codes, prices and required levels) plus helpers that compute values from them.
	 * Codes are decimal-packed integers: indexOfCode finds a code's row in the first itemCount
	 * entries, and splitCode unpacks that row into the shared four-slot parts array. The clear
	 * methods null out groups of array references. Most of the other helpers are pure arithmetic
	 * on their arguments.
	 */
	public class DataTable {
		byte[] frameStarts;
		int unitTypeCount;
		int objectTypeCount;
		String[] unitNames;
		static final byte MODE_NONE = 0;
		static final byte MODE_SINGLE = 1;
		static final byte MODE_PAIR = 2;
		static final byte MODE_TRIPLE = 3;
		static final byte MODE_QUAD = 4;
		static final byte MODE_QUINT = 5;
		static final byte MODE_SEXT = 6;
		static final byte MODE_SEPT = 7;
		static final byte MODE_OCT = 8;
		static final byte MODE_NONA = 9;
		static final byte DEFAULT_LEVEL = 3;
		static final byte DEFAULT_MAX = 5;
		byte[][] clipX0;
		byte[][] clipY0;
		byte[][] clipW0;
		byte[][] clipH0;
		byte[][] clipX1;
		byte[][] clipY1;
		byte[][] clipW1;
		byte[][] clipH1;
		byte[][] clipX2;
		byte[][] clipY2;
		byte[][] clipW2;
		byte[][] clipH2;
		byte[][] extraClipX;
		byte[][] extraClipY;
		byte[][] extraClipW;
		byte[][] extraClipH;
		byte[][] heroClipX;
		byte[][] heroClipY;
		byte[][] heroClipW;
		byte[][] heroClipH;
		byte[][] unitRows;
		byte[][] objectRows;
		int[] firstDrops;
		int[] secondDrops;
		int[] thirdDrops;
		int[] talkIds;
		int[] speakerCodes;
		byte[] speakerTypes;
		byte[] speakerQuests;
		byte pendingType;
		byte pendingQuest;
		int itemCount = 0;
		int[] codes;
		int[] prices;
		int[] parts;
		byte[] baseValues;
		byte[] tData;
		byte[] mData;
		byte[] pData;
		short[] requiredLevels;
		int cursor = 0;
		int offset = 0;
		String[] names;
		String title;
		
		public DataTable(){
			// parts gets exactly the four slots that splitCode fills, so it must exist before any
			// splitCode call.
			frameStarts = new byte[15];
			parts = new int[4];
		}
		
		/**
		 * Only the unit, object, drop and talk arrays are released; speakerTypes, speakerQuests
		 * and the item arrays stay set.
		 */
		public void clearPartial(){
			unitNames = null;
			unitRows = null;
			objectRows = null;
			firstDrops = null;
			secondDrops = null;
			thirdDrops = null;
			talkIds = null;
			speakerCodes = null;			
		}
public void clearRows(){
			
			extraClipX = null;
			extraClipY = null;
			extraClipW = null;
			extraClipH = null;
			
			clipX0 = null;
			clipY0 = null;
			clipW0 = null;
			clipH0 = null;
			clipX1 = null;
			clipY1 = null;
			clipW1 = null;
			clipH1 = null;
			clipX2 = null;
			clipY2 = null;
			clipW2 = null;
			clipH2 = null;
			heroClipX = null;
			heroClipY = null;
			heroClipW = null;
			heroClipH = null;			
		}
		
		/**
		 * Requires the hero clip arrays to still be allocated; after clearRows this throws a
		 * NullPointerException.
		 */
		public void clearSlot(int f){
			heroClipX[f] = null;
			heroClipY[f] = null;
			heroClipW[f] = null;
			heroClipH[f] = null;
		}
		
		/**
		 * Worked example: code 123456 gives parts {1, 23, 4, 56}. A negative index, such as the -1
		 * from indexOfCode, leaves parts unchanged from the last call.
		 */
		public void splitCode(int c){
			if(c > -1){
				parts[0] = codes[c] / 100000;
				parts[1] = (codes[c] % 100000) / 1000;
				parts[2] = (codes[c] % 1000) / 100;
				parts[3] = (codes[c] % 100);
			}
		}
		
		/**
		 * Checks only the leading field, the same value splitCode puts in parts[0]; for example,
		 * 123456 gives true and 234567 gives false.
		 */
		public boolean isSingleCode(int c){
			if((c) > -1 && (codes[c] / 100000) == 1){
	            return true;
	        } else{
	            return false;
	        }
		}
		
		/**
		 * Linear scan returning the first matching row, or -1 if there is none. Rows at itemCount
		 * and above are never searched.
		 */
		public int indexOfCode(int c){
			int i = 0;
	        for(i = 0; i < itemCount; i++){
	            if(codes[i] == c)
	            {
	                return i;
	            }
	        }

	        return -1;
		}
		
		/**
		 * Maps each mode to a multiplier: NONE gives c, SINGLE gives c*2, TRIPLE gives c*4 and
		 * PAIR gives c*10. Any other mode gives 0, so c=5 with PAIR gives 50.
		 */
		public int scaleValue(int d, int c){
			if(d == DataTable.MODE_NONE){
	            return c;
	        }
			if(d == DataTable.MODE_SINGLE){
	            return c << 1;
	        }
			if(d == DataTable.MODE_TRIPLE){
	            return c << 2;
	        }
			if(d == DataTable.MODE_PAIR){
	            return c * 10;
	        } else{
	            return 0;
	        }
		}
		
		/**
		 * Sums 4 + i/7 for i from 0 to a-1, so each full block of seven steps adds one more per
		 * step; a=8 gives 7*4 + 5 = 33. The result does not depend on b, and a zero or negative a
		 * gives 0.
		 */
		public int attackBonus(int b, int a){
			 int i = 0;
		        int c = 0;
		        if(a == 0){
		            return 0;
		        }
		        for(i = 0; i < a; i++){
		            c += 4 + i / 7;
		        }
		        return c;
		}
		
		/**
		 * Same accumulation as attackBonus with base 2; a=8 gives 7*2 + 3 = 17.
		 */
		public int defenceBonus(int b, int a){
			 int i = 0;
		     int c = 0;
		     if(a == 0){
		         return 0;
		     }
		     for(i = 0; i < a; i++){
		         c += 2 + i / 7;
		     }
		     return c;
		}
	}
