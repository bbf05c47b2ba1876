/*
 * Plain data holder: two coordinates, a visited flag and four boolean side flags.
 */
package robottest;

class Cell {
    int x;
    int y;
    boolean visited;
    boolean top;
    boolean bottom;
    boolean left;
    boolean right;

    Cell() {
        right=false;
    }
}
