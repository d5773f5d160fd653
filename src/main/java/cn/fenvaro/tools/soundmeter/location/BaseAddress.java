/*
 * Mirrors the JSON nesting in three classes read only through getters; any level missing from the
 * response leaves its field null, so callers must check each step.
 */
package cn.fenvaro.tools.soundmeter.location;

/**
 * Gson target of the network city lookup: the name sits under data.city.name.
 */
public class BaseAddress {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private City city;

        public City getCity() {
            return city;
        }
    }

    public static class City {
        private String name;

        public String getName() {
            return name;
        }
    }
}
