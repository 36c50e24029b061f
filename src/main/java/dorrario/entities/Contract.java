/*
 * Pairs a position number with a dump string, both set in the constructor and changeable through
 * the setters.
 */
package dorrario.entities;

public class Contract {

    private int position;
    private String dump;

    public Contract(int position, String dump) {
        this.position = position;
        this.dump = dump;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDump() {
        return dump;
    }

    public void setDump(String dump) {
        this.dump = dump;
    }
}
