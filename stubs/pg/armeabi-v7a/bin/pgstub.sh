# Stand-in for the bundled PostgreSQL 18.6 for Android (sourced by the bin/ scripts beside it):
# runs Debian's PostgreSQL 15 tools. initdb, pg_ctl and postgres refuse to run as root, so as
# root they run inside a user namespace as an unprivileged user over the same files.
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:$PATH
export PATH
PGBIN=${PG_STUB_BIN:-$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)}

run_tool() {
    tool=$1
    shift
    exec "$PGBIN/$tool" "$@"
}

run_unprivileged() {
    tool=$1
    shift
    if [ "$(id -u)" = 0 ]; then
        exec unshare --user --map-user=1000 --map-group=1000 "$PGBIN/$tool" "$@"
    fi
    exec "$PGBIN/$tool" "$@"
}
