/*
 * STAND-IN for libffmpeg, the ffmpeg core library FNEditor loads first (it can't be had for the
 * JVM). Here the core is Debian's ffmpeg program: ffmpeg_main(argv) runs `ffmpeg` with exactly
 * argv (argv[0] is "ffmpeg", as FNEditor passes it), waits for it and returns its exit code
 * (-1 when it could not be started or did not exit). Its standard input is /dev/null, so it never
 * waits for a key. libffmpeginvoke's FNEditor.run calls it.
 */
#include <fcntl.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

int ffmpeg_main(char **argv) {
    pid_t pid;
    int status;
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    int failed = posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    if (failed || waitpid(pid, &status, 0) != pid || !WIFEXITED(status))
        return -1;
    return WEXITSTATUS(status);
}
