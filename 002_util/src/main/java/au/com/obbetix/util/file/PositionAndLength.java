package au.com.obbetix.util.file;

/** defines the start position and the length of a File region
 */
public interface PositionAndLength {

    /**
     * @return the start position
     */
    int  getPosition();

    /**
     * @return the length
     */
    int  getLength();

}
