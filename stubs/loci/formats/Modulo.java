// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

/** A sub-dimension of Z, C or T: its values run from start to end by step. */
public class Modulo {

    public double start = 0;
    public double end = 0;
    public double step = 1;
    public String parentType;
    public String type;

    public Modulo(String parentType) {
        this.parentType = parentType;
    }

    public int length() {
        return (int) Math.round((end - start) / step) + 1;
    }
}
