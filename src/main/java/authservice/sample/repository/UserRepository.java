/*
 * Spring Data repository for User entities, keyed by a numeric database id but also looked up by
 * the string userId or the provider id. Two native queries read single columns of the users table
 * by database id.
 */
package authservice.sample.repository;

import authservice.sample.model.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<User, Long> {

    public Optional<User> findByUserId(String userId);
    /**
     * Unlike findByUserId, returns the entity itself, or null when absent.
     */
    public User getUserByUserId(String userId);
    public Optional<User> findByProviderId(String providerId);
    public void deleteByUserId(String userId);

    public boolean existsByUserId(String userId);


    @Query(value = "select active from users where id = :userId", nativeQuery = true)
    public boolean checkUserActivationStatus(Long userId);

    @Query(value = "select token from users where id in :userIdList", nativeQuery = true)
    public List<String> findTokensByUserIds(List<Long> userIdList);
}
