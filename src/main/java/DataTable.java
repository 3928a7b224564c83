	/**
	 * Holds decoded rows and codes. Arrays are null until assigned, and the clear methods drop
	 * them for collection.
	 */
	public class DataTable {
		byte[] scratchBuffer;
		int flagCount;
		int slotCount;
		String[] rowLabels;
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
		byte[][] nullRows;
		byte[][] longRows;
		byte[][] sRows;
		byte[][] bRows;
		byte[][] jRows;
		byte[][] caseRows;
		byte[][] rRows;
		byte[][] forRows;
		byte[][] hRows;
		byte[][] newRows;
		byte[][] qRows;
		byte[][] ifRows;
		byte[][] fRows;
		byte[][] eRows;
		byte[][] elseRows;
		byte[][] dRows;
		byte[][] wRows;
		byte[][] vRows;
		byte[][] iRows;
		byte[][] mRows;
		byte[][] aRows;
		byte[][] oRows;
		int[] hVals;
		int[] gVals;
		int[] fVals;
		int[] dVals;
		int[] jVals;
		byte[] eData;
		byte[] aData;
		byte rowMode;
		byte state;
		int itemCount = 0;
		int[] codes;
		int[] limits;
		int[] parts;
		byte[] oData;
		byte[] tData;
		byte[] mData;
		byte[] pData;
		short[] shorts;
		int cursor = 0;
		int offset = 0;
		String[] names;
		String title;
		
		public DataTable(){
			// parts has exactly four cells, matching the four fields that splitCode fills.
			scratchBuffer = new byte[15];
			parts = new int[4];
		}
		
		public void clearPartial(){
			rowLabels = null;
			aRows = (byte[][])null;
			oRows = (byte[][])null;
			hVals = null;
			gVals = null;
			fVals = null;
			dVals = null;
			jVals = null;			
		}
public void clearRows(){
			
			fRows = (byte[][])null;
			eRows = (byte[][])null;
			elseRows = (byte[][])null;
			dRows = (byte[][])null;
			
			nullRows = (byte[][])null;
			longRows = (byte[][])null;
			sRows = (byte[][])null;
			bRows = (byte[][])null;
			jRows = (byte[][])null;
			caseRows = (byte[][])null;
			rRows = (byte[][])null;
			forRows = (byte[][])null;
			hRows = (byte[][])null;
			newRows = (byte[][])null;
			qRows = (byte[][])null;
			ifRows = (byte[][])null;
			wRows = (byte[][])null;
			vRows = (byte[][])null;
			iRows = (byte[][])null;
			mRows = (byte[][])null;			
		}
		
		/**
		 * The four row arrays must be non-null and f must be within their bounds.
		 */
		public void clearSlot(int f){
			wRows[f] = null;
			vRows[f] = null;
			iRows[f] = null;
			mRows[f] = null;
		}
		
		/**
		 * Decimal fields: 123456 gives 1, 23, 4 and 56. A negative c leaves parts unchanged.
		 */
		public void splitCode(int c){
			if(c > -1){
				parts[0] = codes[c] / 100000;
				parts[1] = (codes[c] % 100000) / 1000;
				parts[2] = (codes[c] % 1000) / 100;
				parts[3] = (codes[c] % 100);
			}
		}
		
		public boolean isSingleCode(int c){
			if((c) > -1 && (codes[c] / 100000) == 1){
	            return true;
	        } else{
	            return false;
	        }
		}
		
		/**
		 * Searches only the first itemCount codes and returns the first match, or -1.
		 */
		public int indexOfCode(int c){
			int I = 0;
	        for(I = 0; I < itemCount; I++){
	            if(codes[I] == c)
	            {
	                return I;
	            }
	        }

	        return -1;
		}
		
		/**
		 * With c=3, mode 0 gives 3, SINGLE 6, TRIPLE 12 and PAIR 30. Any other mode gives 0.
		 */
		public int scaleValue(int d, int c){
			if(d == 0){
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
		 * Each entry costs 4 plus one per 7 earlier entries, so a=8 gives 28+5=33.
		 */
		public int computeLength4(int b, int a){
			 int I = 0;
		        int c = 0;
		        if(a == 0){
		            return 0;
		        }
		        for(I = 0; I < a; I++){
		            c += 4 + I / 7;
		        }
		        return c;
		}
		
		/**
		 * Each entry costs 2 plus one per 7 earlier entries, so a=8 gives 14+3=17.
		 */
		public int computeLength2(int b, int a){
			 int I = 0;
		     int c = 0;
		     if(a == 0){
		         return 0;
		     }
		     for(I = 0; I < a; I++){
		         c += 2 + I / 7;
		     }
		     return c;
		}
	}
