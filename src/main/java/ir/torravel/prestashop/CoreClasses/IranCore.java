/*
 * Location model: Iran lists states with their cities and holds a default state id and city.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;

public class IranCore {

    public class Iran {
        /**
         * False by default; the state and city lists start as null.
         */
        public boolean has_cities = false;
        public ArrayList<State> states = null;
        public int default_id_state = 0;
        public String default_city = null;
    }

    public class State {

        public int id = 0;
        public String name = null;
        public ArrayList<City> cities = null;

    }

    public class City {

        public int id = 0;
        public String name = null;

    }
}
