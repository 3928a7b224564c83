/*
 * Stores and loads byte arrays in MIDP record stores, with big-endian byte-packing helpers and a
 * reversible byte-shift encoding. saveRecord and loadRecord turn a level and a size into the same
 * record id, so a save and a later load with equal arguments address one record. An empty store is
 * first seeded with placeholder records so that setRecord can overwrite an existing id. Both
 * methods swallow every exception; a failed load shows up only as a null result.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

	 public static int recordLimit = 100;
	 
	 
    /**
     * 保存记录
     * @param data 要保存的数据
     */
    public static void saveRecord(String name,int level,int size,byte[] data,int offset,int length) {
         int recordId;
         
         //根据关卡与尺寸计算记录编号
         if(level==-1){
        	 recordId=1;
         }else{
        	 if(size>2){        		 
        		 recordId=(size-3)*3+level+1;
        	 }else{
        		 recordId=(size-1)*3+level+1;
        	 }
         }
         
         // On any exception the method returns without reporting it, and the write may not have
         // happened; the store is closed either way.
         RecordStore rs = null;
         try {
             //打开记录库  
             rs = RecordStore.openRecordStore(name, true);  
             //记录不存在的话就创建之  
             if (rs.getNumRecords() <=0) {
            	 // RecordStore ids start at 1, so a fresh store seeded with six copies holds ids 1
            	 // to 6 for the setRecord below. With level -1 it holds only id 1.
            	 if(level==-1){
            		 rs.addRecord(data, offset, length);     
            	 }else{
            		 for (int i=0;i<6;i++) {
                         rs.addRecord(data, offset, length);     
                     }     
            	 }
                 
             }
             //写入记录  
             rs.setRecord(recordId,data, offset, length);
             
             //关闭记录库  
             rs.closeRecordStore();
             // The reference is cleared so the finally block does not close the store a second
             // time.
             rs = null;
         } catch (Exception ex) {
         } finally {
             try {
                 if (rs != null) rs.closeRecordStore();
             } catch (Exception ignored) {
             }
         }
    }
    
    /**
     * 读取记录
     */
    public static byte[] loadRecord(String name,int level,int size) {
    	byte[] tempBytes=null;
    	
         // Uses the same mapping as saveRecord: level -1 selects record 1 whatever the size.
         int recordId;
         //根据关卡与尺寸计算记录编号
         if(level==-1){
         	recordId=1;
         }else{
	         if(size>2){        		 
	           recordId=(size-3)*3+level+1;
	      	 }else{
	      		 recordId=(size-1)*3+level+1;
	      	 }
         }
         RecordStore rs = null;
         try {
             //打开记录库  
             rs = RecordStore.openRecordStore(name,false);  
             if (rs.getNumRecords() >0) {  
                 //获取旧的记录  
          		   ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
      		   
      	   	   DataInputStream in = new DataInputStream(bais);
      		   
      	   	   // On a ByteArrayInputStream, available() gives the remaining byte count, so the
      	   	   // array is sized to the whole record.
      	   	   tempBytes = new byte[in.available()];
      	       
      	   	   in.read(tempBytes, 0, tempBytes.length);
      	   	   in.close();
      	   	   in = null;
      	   	   bais = null;
             }
             
             //关闭记录库  
             rs.closeRecordStore();
             rs = null;
         } catch (Exception ex) {  
         } finally {
             try {
                 if (rs != null) rs.closeRecordStore();
             } catch (Exception ignored) {
             }
         }
         // Null if the store is missing or empty, or if any read fails; otherwise the record's
         // bytes.
         return tempBytes;
    }
    
    /**
     * Maps a signed byte into the range 0 to 255; for example, -1 becomes 255.
     */
    public static int toUnsigned(byte a) {                     
        int rt;                                             
        if (a < 0) {                                        
           rt = 256 + a;                                 
        } else {                                           
           rt = a;                                        
        }                                                  
        return rt;                                          
    }      
    
    /**
     * Big-endian: bytes 0xFF, 0xFE give 0xFFFE, and the cast to short turns it into -2.
     */
    public static short readShort(byte b[], int off) {                      
            int a = (toUnsigned(b[0 + off]) << 8) |         
                     toUnsigned(b[1 + off]);                
            return (short) a;                                  
    }      
    
    public static void writeBytes(byte arr[],int start,byte b[]) {
		  System.arraycopy(b, 0, arr, start, b.length);
   }
    
    /**
     * Writes p most-significant byte first; for example, p=258 writes 0, 0, 1, 2. The caller must
     * leave room for four bytes after start.
     */
    public static void writeInt(byte b[],int start,int p) {            
            b[0+start] = (byte) ((p & 0xff000000) >> 24);       
            b[1+start] = (byte) ((p & 0x00ff0000) >> 16);       
            b[2+start] = (byte) ((p & 0x0000ff00) >> 8);        
            b[3+start] = (byte) (p & 0x000000ff);               
   }  
    
    public static void writeShort(byte b[],int start,int p) {              
            b[0+start] = (byte) ((p & 0x0000ff00) >> 8);        
            b[1+start] = (byte) (p & 0x000000ff);               
    }      
    
    public static int readInt(byte b[],int off) {                 
            return (toUnsigned(b[0 + off]) << 24) |         
                   (toUnsigned(b[1 + off]) << 16) |         
                   (toUnsigned(b[2 + off]) << 8) |          
                     toUnsigned(b[3 + off]);                
   }      
    
    /**
     * Unlike readShort, this keeps the value in the range 0 to 65535, so 0xFF, 0xFE gives 65534.
     */
    public static int readUnsignedShort(byte b[], int off) {               
            return (toUnsigned(b[0 + off]) << 8) |          
                     toUnsigned(b[1 + off]);                
    }      
    
    /**
     * Uses the same byte order as writeInt but returns a new array.
     */
    public static byte[] intToBytes (int v)   
    {  
    	byte[] tempBytes=new byte[4];
      tempBytes[3] = (byte) ((v ) & 0xFF);  
      tempBytes[2] = (byte) ((v >> 8 ) & 0xFF);  
      tempBytes[1] = (byte) ((v >> 16) & 0xFF);  
      tempBytes[0] = (byte) ((v >> 24) & 0xFF);   
      return tempBytes;  
    }
    
    public static byte[] encryptString(String str){
    	// getBytes uses the platform's default character encoding, so decoding the result must use
    	// that same encoding.
    	return encrypt(str.getBytes());
    }
    
    //前4字节写入recordLimit，其余字节按密钥逐字节偏移
    public static byte[] encrypt(byte[] temp){
    	int value=0;
    	byte[] keyBytes="SDeactuare".getBytes();
    	int keyLength=keyBytes.length;
    	
    	// The output is four bytes longer than the input: the first four hold recordLimit
    	// big-endian, so 100 becomes 0, 0, 0, 100.
    	byte[] result=new byte[temp.length+4];
    	System.arraycopy(intToBytes(recordLimit), 0, result, 0, 4);    		
    	
    	for (int i=0;i<temp.length;i++){
    		// Each byte is shifted by the key byte at position i modulo the key length; the cast
    		// to byte wraps the sum into the signed byte range.
    		value=temp[i]+keyBytes[i%keyLength];
    		if(value>255){
    			result[i+4]=(byte) (value-256);
    		}else{
    			result[i+4]=(byte) value;
    		}
    	}
    	
    	return result;
    }
    
    public static byte[] decryptString(String str){
    	return decrypt(str.getBytes());
    }
    
    //跳过前4字节，其余字节按密钥逐字节还原
    public static byte[] decrypt(byte[] temp){
    	int value=0;
    	byte[] keyBytes="SDeactuare".getBytes();
    	int keyLength=keyBytes.length;
    	
    	// Input shorter than four bytes makes a negative length here and throws. The four header
    	// bytes are skipped without being checked.
    	byte[] result=new byte[temp.length-4];    		
    	
    	for (int i=0;i<result.length;i++){
    		// Subtracts the same key byte that encrypt added at this position, so
    		// decrypt(encrypt(x)) returns x.
    		value=temp[i+4]-keyBytes[i%keyLength];    		
    		if(value<0){
    			result[i]=(byte) (value+256);
    		}else{
    			result[i]=(byte) value;
    		}
    	}
    	
    	return result;
    }
    
    
    
    
}
