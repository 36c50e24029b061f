/*
 * Carries one card's dump strings: an environment, six events, eight contracts, four special
 * events and a counter, with plain getters and setters. The arrays start at those sizes, filled
 * with null. The setters store the caller's array itself, so later changes to that array show
 * here. toString and toDumpString render the same fields, and only the second wraps every value in
 * single quotes.
 */
package entities;

import java.util.Arrays;

public class CardDump {
    private String environment;
    private String[] events = new String[6];
    private String[] contracts = new String[8];
    private String[] specialEvents = new String[4];
    private String counter;

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String[] getEvents() {
        return events;
    }

    public void setEvents(String[] events) {
        this.events = events;
    }

    public String[] getContracts() {
        return contracts;
    }

    public void setContracts(String[] contracts) {
        this.contracts = contracts;
    }

    public String[] getSpecialEvents() {
        return specialEvents;
    }

    public void setSpecialEvents(String[] specialEvents) {
        this.specialEvents = specialEvents;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    @Override
    public String toString() {
        // Values are not quoted here, and Arrays.toString puts a space after each comma.
        return "{" + "'environment' : " + environment + ",'events' : " + Arrays.toString(events) + ",'contracts' :" + Arrays.toString(contracts) + ",'specialEvents' :" + Arrays.toString(specialEvents) + ",'counter' : " + counter + "" + '}';
    }

    /**
     * Entries are separated by commas, whatever the length of each array.
     */
    public String toDumpString() {
        StringBuilder dump = new StringBuilder();
        // For example, environment AB with events E1 and E2 gives {'environment' : 'AB','events' :
        // ['E1','E2'], and so on. An empty array gives [] and a null entry gives 'null'.
        dump.append("{").append("'environment' : '" + environment + "'").append(",'events' : [");
        for (int i = 0; i < events.length; i++) {
            dump.append("'" + events[i] + "'");
            if (i != events.length - 1) {
                dump.append(",");
            }
        }
        dump.append("]").append(",'contracts' : [");
        for (int i = 0; i < contracts.length; i++) {
            dump.append("'" + contracts[i] + "'");
            if (i != contracts.length - 1) {
                dump.append(",");
            }
        }
        dump.append("]").append(",'specialEvents' : [");
        for (int i = 0; i < specialEvents.length; i++) {
            dump.append("'" + specialEvents[i] + "'");
            if (i != specialEvents.length - 1) {
                dump.append(",");
            }
        }
        // The counter is quoted like the environment, so a null counter prints as 'null'.
        dump.append("]").append(",'counter' : '" + counter + "'").append('}');
        return dump.toString();
    }
}
