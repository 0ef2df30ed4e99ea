// Stand-in for the platform's entity metadata: only the entity's name.
package kd.bos.entity;

public record MainEntityType(String name) {
}
