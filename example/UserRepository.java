/*
 * Example repository interface with one @Query method and one plain method that takes a @Where
 * parameter.
 */
import shz.jdbc.annotation.Repository;
import shz.jdbc.annotation.query.Query;
import shz.jdbc.annotation.query.Where;

@Repository
public interface UserRepository {

    @Query
    Object findByName(String name);

    Object findByCity(String city, @Where String country);

}
