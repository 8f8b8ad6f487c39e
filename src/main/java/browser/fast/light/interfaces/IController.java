/*
 * Declares add, delete, delete-all, update and query-all operations over Site objects; queryAll
 * returns a raw List.
 */
package browser.fast.light.interfaces;

import browser.fast.light.models.Site;

import java.util.List;

public interface IController {
    void add(Site site);

    void deleteAll();

    void delete(Site site);

    void update(Site site);

    List queryAll();
}
