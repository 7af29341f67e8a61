package hit.db2compression;

import hit.db2util.BitBuffer;

import java.io.ByteArrayOutputStream;

/**
 * Class description: This is slide dictionary compressor
 * A variant of LZ77 that uses a binary search tree to find matches
**/
public class LzCompressor extends Compressor{
    /** 
     * sliding window holding the recently processed data
    **/
    private byte[] window = null;
    /** 
     * tree nodes, indexed by window position
    **/
    private TreeNode[] nodes = null;
    /** 
     * number of bit for position
    **/
    private int posBits;
    /** 
     * number of bit for Length
    **/
    private int lenBits;
    /** 
     * buffer window size
    **/
    private int windowSize;
    /** 
     * number of distinct encodable match lengths
    **/
    private int lenRange;
    /** 
     * matches of this length or shorter are written as literals
    **/
    private int threshold;
    /** 
     * maximum compressed data representation length
    **/
    private int maxMatch;
    /** 
     * root node index
    **/
    private int rootIndex;
    /** 
     * create LzCompressor object with default parameters
     * 12 bits is used for position and 4 bits for match length
    **/
    public LzCompressor(){
        this(12, 4);         //use 12 bits for position and 4 bit for match length
    }
    
    /** 
     * create LzCompressor object with specified parameters
     * @param posBits number of position bits
     * @param lenBits number of length bits
    **/
    public LzCompressor(int posBits, int lenBits){
        this.posBits = posBits;
        this.lenBits = lenBits;
        windowSize = 1 << this.posBits;
        lenRange = 1 << this.lenBits;
        threshold = (1 + this.posBits + this.lenBits) / 9;         //a literal takes 9 bits, a match 1 + posBits + lenBits
        maxMatch = lenRange + threshold;
        rootIndex = windowSize;
    }
    
    /** 
     * Compress data in buffer
     * @param in Input buffer to be compress
     * @param off Offset at which to start compresing
     * @param len Buffer length to be compress
     * @return Compressed data in byte array
    **/
    public synchronized byte[] compress(byte [] in, int off, int len){
        resetWindow();                          //reset that window on each recall
        
        //start the copying from non zero position
        int bufPos = 1;                         //mark the position where the uncompressed character is placed in window
        int maxPos = off + len;                 //maximum read buffer position index  
        int startpos = off;                     //initiate the offset position
        int szToCompress = Math.min(maxMatch, len);
        for (int idx = 0; idx < szToCompress; idx ++){
            window[bufPos + idx] = in[startpos++];
        }
        
        //build the tree of nodes
        initTree(bufPos);
        int matchLen;
        matchLen = 0;
        int []match = new int[1];
        BitBuffer bitBuf = new BitBuffer();
        int advance;                               //number of window positions to advance
        while(szToCompress > 0){
            if (matchLen > szToCompress){
                matchLen = szToCompress;            //match cannot be longer than the remaining input
            }
            
            if (matchLen <= threshold){             //match too short, write a literal
                bitBuf.writeBits(1, 1);             //1 means write literal character
                bitBuf.writeBits(8, this.window[bufPos]);
                advance = 1;
            }else{
                bitBuf.writeBits(1, 0);             //0 means write information encoding the offset and size
                bitBuf.writeBits(posBits, match[0]);
                bitBuf.writeBits(lenBits, matchLen - (1 + threshold));
                advance = matchLen;
            }
            
            //remove from tree the old node that would be overwritten
            //for every character we consumed during this iteration
            for (int ix=0; ix < advance; ix++){
                deleteNode(mask(bufPos + maxMatch));
                if (startpos < maxPos){
                    window[mask(bufPos + maxMatch)] = in[startpos++];
                }else{
                    szToCompress--;
                }
                
                bufPos = mask(bufPos+1);
                
                if (szToCompress > 0){
                    matchLen = insertNode(bufPos, match);
                }
            }
        }
        //end-of-stream marker: a match with position 0
        bitBuf.writeBits(1, 0);             
        bitBuf.writeBits(posBits, 0);
        return bitBuf.toByteArray();
    }
    
    /** 
     * Decompress data in input buffer
     * @param in Input buffer to be decompress
     * @param off Offset at which to start decompresing
     * @param len Buffer length to be decompress
     * @return Decompressed data in byte array
    **/
    public synchronized byte[] decompress(byte []in, int off, int len){
        resetWindow();
        int bufPos = 1;                                                     //same start position as compress
        int pos = 0;
        int matchLen;
        BitBuffer bitBuf = new BitBuffer(in, off, len);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for(;;){
            if (bitBuf.readBits(1) != 0){                                   //if the literal character is found
                pos = bitBuf.readBits(8);
                this.window[bufPos] = (byte)pos;
                baos.write(pos);
                bufPos = mask(bufPos+1);
            }else{                                                          //a match, or the end marker
                pos = bitBuf.readBits(posBits);
                if (pos == 0){
                    return baos.toByteArray();
                }else{
                    matchLen = bitBuf.readBits(lenBits) + threshold;
                    for (int m = 0; m <= matchLen; m++){
                        this.window[bufPos] = this.window[mask(pos+m)];
                        baos.write(this.window[bufPos]);                    //write them to the output stream
                        bufPos = mask(bufPos+1);
                    }
                }
            }
        }
    }
    
    /** 
     * Binary mask for offset setting
     * @param op Input offset for that will be masking
     * @return Masking value of the offset
    **/
    private final int mask(int op){
        return (op & (windowSize - 1));
    }
    
    /** 
     * Reset the window, which erase all prevoisly written data
    **/
    private final void resetWindow(){
        if (this.window == null){
            this.window = new byte[this.windowSize];
        }
        for (int idx=0; idx < this.window.length; idx++){
            this.window[idx] = 0;
        }
    }
    
    /** 
     * Initiate tree node based on specified position
     * @param pos Position of tree node
    **/
    private final void initTree(int pos){
        TreeNode node;
        if (this.nodes == null){
            this.nodes = new TreeNode[this.windowSize + 1];
            for (int idx=0; idx < this.nodes.length; idx++){
                this.nodes[idx] = new TreeNode();
            }
        }else{                              //already allocated: clear all links
            for (int idx=0; idx < this.nodes.length; idx ++){
                node = this.nodes[idx];
                node.right = 0;
                node.left = 0;
                node.parent = 0;
            }
        }
        
        //initialize tree relationship for current node
        this.nodes[this.rootIndex].right = pos;
        this.nodes[pos].parent = this.rootIndex;      
    }
    
    /** 
     * UnLinking tree node specified by old and new children position 
     * @param oldChild Position of old tree child node
     * @param newChild Position of new tree child node
    **/
    private final void unlinkNode(int oldChild, int newChild){
            TreeNode oldNode = this.nodes[oldChild];
            this.nodes[newChild].parent = oldNode.parent;
            if (this.nodes[oldNode.parent].right == oldChild){
                this.nodes[oldNode.parent].right = newChild; 
            }else{
                this.nodes[oldNode.parent].left = newChild;
            }
            oldNode.parent = 0;            
    }
    
    /** 
     * Replace tree node specified by old and new children position 
     * @param oldChild Position of old tree child node
     * @param newChild Position of new tree child node
    **/
    private final void replaceNode(int oldChild, int newChild){
        TreeNode newNode = this.nodes[newChild];
        TreeNode oldNode = this.nodes[oldChild];
        int killPos = oldNode.parent;
        if (this.nodes[killPos].left == oldChild){
            this.nodes[killPos].left = newChild;
        }else{
            this.nodes[killPos].right = newChild;
        }        
        
        newNode.parent = oldNode.parent;
        newNode.left = oldNode.left;
        newNode.right = oldNode.right;
        this.nodes[newNode.left].parent = newChild;
        this.nodes[newNode.right].parent = newChild;
        oldNode.parent = 0;              //delete some connections
    }
    
    /**
     * Gets the previous key in the tree. This's call when we about to
     * deleted internal node
     * @param pos position that about to be searched
     * @return the tree decendant node position
    **/
    private final int findPredecessor(int pos){
        int predecessor = nodes[pos].left;
        while(this.nodes[predecessor].right != 0){
            predecessor = this.nodes[predecessor].right;
        }
        return predecessor;
    }
    
    /**
     * Deletes a tree node, removing it from the tree of nodes.
     * @param pos position of node that about to be deleted
    **/    
    private final void deleteNode(int pos){
        if (this.nodes[pos].parent == 0){   
            return;                         //already not in tree
        }
        
        if (this.nodes[pos].right == 0){   
            //have 0 or 1 child
            unlinkNode(pos, this.nodes[pos].left);
        }else if (this.nodes[pos].left == 0){        
            unlinkNode(pos, this.nodes[pos].right);
        }else{
            int lpos = findPredecessor(pos);
            //delete the node pointed to by lpos
            deleteNode(lpos);
            replaceNode(pos, lpos);
        }
    }
    
    /**
     * Inserts a position into the window tree
     * @param pos Position of the string to be inserted
     * @param match receives the position of the longest match found
     * @return the length of the longest match found
    **/
    private final int insertNode(int pos, int []match){
        if (pos == 0){
            return 0;
        }
        
        int matchLen, idx, result, nextPos;
        int newPos;
        
        //start at the root of the tree
        newPos = this.nodes[rootIndex].right;
        matchLen = 0;
        
        for(;;){
            //compare the new string with the one of the current node
            result = 0;
            for (idx = 0; idx < maxMatch; idx++){
                result = this.window[mask(pos + idx)] - this.window[mask(newPos + idx)];    //result of comparison of new and current value                
                if (result != 0){
                    break;
                }
            }            
                        
            if (idx >= matchLen){
                matchLen = idx;
                match[0] = newPos;
                if (matchLen >= maxMatch){
                    //full match: the new position takes the place of the old node
                    replaceNode(newPos, pos);
                    return matchLen;
                }
            }
            
            if (result >= 0){
                nextPos = this.nodes[newPos].right;
                if (nextPos == 0){
                    this.nodes[newPos].right = pos;
                }
            }else{
                nextPos = this.nodes[newPos].left;
                if (nextPos == 0){
                    this.nodes[newPos].left = pos;
                }
            }
            
            if (nextPos == 0){
                //attached as a new leaf
                this.nodes[pos].parent = newPos;
                this.nodes[pos].right = 0;
                this.nodes[pos].left = 0;
                return matchLen;
            }
            newPos = nextPos;
        }
    }
}
