/*
 * Declares an empty public class with no fields or methods.
 */
package mobi.brivazo.dnschanger.rs;

public class DataBindingTriggerClass {
}
