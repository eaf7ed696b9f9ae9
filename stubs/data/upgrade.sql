CREATE INDEX IF NOT EXISTS student_school_idx ON student(school)
