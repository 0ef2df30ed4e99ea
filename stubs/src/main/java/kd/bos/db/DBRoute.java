// Stand-in for the platform's database route: every route leads to the one H2 database of DB.
package kd.bos.db;

public record DBRoute(String routeKey) {

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
