// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats.meta;

public interface MetadataRetrieve {

    /**
     * The only getter here; the Bio-Formats interface declares many more.
     */
    String getImageName(int imageIndex);
}
