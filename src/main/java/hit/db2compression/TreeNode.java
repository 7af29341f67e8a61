package hit.db2compression;

/**
 * Node of the binary search tree used to find matches in the window
**/
class TreeNode{
    int parent = 0;
    int left = 0;
    int right = 0;
    
    public TreeNode(){
        left = 0;
        parent = 0;
    }
}
