/*
 * Main model class, declared a subclass of the OWL class LivingBeing. Name and age are written
 * through setters. Friends form a list with an adder, a remover and a clearer, and scores form a
 * map with a setter, an adder and a clearer. SyncCheck calls setAge, addFriend and clear on two
 * instances after synchronisation and expects the first two to reach the ontology.
 */
package GalreFen.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass(OWLSuperClasses = "LivingBeing")
public class Person {
    private String name;
    private int age;
    private List<Person> friends = new ArrayList<Person>();
    private Map<String, Integer> scores = new HashMap<String, Integer>();

    /**
     * Leaves name null and age 0.
     */
    public Person() {}

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    @J2OWLProperty(setter = "setName")
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Note(kind = ElementType.METHOD, tags = {"years", "whole"}, type = int.class,
          retention = @Retention(RetentionPolicy.RUNTIME))
    @J2OWLProperty(setter = "setAge")
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }

    @J2OWLProperty(adder = "addFriend", remover = "removeFriend", clearer = "clearFriends")
    public List<Person> getFriends() { return friends; }
    public void addFriend(Person friend) { friends.add(friend); }
    /**
     * List.remove drops only the first equal friend, and nothing if none is present.
     */
    public void removeFriend(Person friend) { friends.remove(friend); }
    public void clearFriends() { friends.clear(); }

    /**
     * Both a setter and an adder are named, so the map can be written whole or one key and value
     * at a time.
     */
    @J2OWLProperty(setter = "setScores", adder = "addScore", clearer = "clearScores")
    public Map<String, Integer> getScores() { return scores; }
    public void setScores(Map<String, Integer> scores) { this.scores = scores; }
    /**
     * Putting an existing key replaces its value.
     */
    public void addScore(String key, Integer value) { scores.put(key, value); }
    public void clearScores() { scores.clear(); }

    /** Changes no property; its name only begins the name of the clearer clearFriends. */
    public void clear() {}
}
