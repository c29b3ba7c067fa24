// Stand-in for Minecraft's CommandOutput (intermediary class_2165).
package net.minecraft;

public interface class_2165 {
    void method_43496(class_2561 message);

    /** Receives feedback. */
    boolean method_9200();

    /** Tracks output. */
    boolean method_9202();

    /** Broadcasts console output to operators. */
    boolean method_9201();
}
