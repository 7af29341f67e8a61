package hit.db2compression;

/**
 * Class description: The Root Class Of Compressor
 * The default implementation does no compression and returns null.
**/

public class Compressor{
    /**
     * Initialize Compressor instance
    **/
    public Compressor(){}
    
    /**
     * Compress data in buffer
     * @param in Input buffer to be compress
     * @param off Offset at which to start compress
     * @param len Buffer length to be compress
     * @return Compressed data, or null if not supported
    **/
    public byte[] compress(byte[] in, int off, int len){
        return null;
    }
    
    /**
     * Decompress data in buffer
     * @param in Input buffer to be decompress
     * @param off Offset at which to start decompress
     * @param len Buffer length to be decompress
     * @return Decompressed data, or null if not supported
    **/
    public byte[] decompress(byte[] in, int off, int len){
        return null;
    }    
    
    
}
